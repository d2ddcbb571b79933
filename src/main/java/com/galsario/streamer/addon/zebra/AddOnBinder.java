package com.galsario.streamer.addon.zebra;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;

import zebra.ipc.RemoteFile;
import zebra.ipc.RemoteFileImpl;
import zebra.ipc.SystemInfo;
import zebra.ipc.SystemInfoImpl;
import zebra.ipc.SystemManager;
import zebra.ipc.SystemManagerImpl;

import app.input.InputHandler;
import app.security.SignatureVerifier;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binder exposed to other processes; every incoming transaction must pass the caller signature
 * check in onTransact before it is dispatched.
 */
public class AddOnBinder extends IZebraAddon.Stub {
    private static final Logger log = LoggerFactory.getLogger("ST-AddOn");

    private final Context context;
    private final RemoteCallbackList<AddonCallback> callbacks = new RemoteCallbackList<>();
    private final SignatureVerifier certVerifier;
    private final ForegroundController streamHelper;
    private final SystemManagerImpl displayHelper;
    private final SystemInfo infoHelper;
    private final RemoteFileImpl fileHelper;
    private final ZebraManager engine;

    private boolean injectEventEnabled = false;
    private boolean videoEnabled = false;

    private boolean rebootEnabled = false;
    private boolean appInstallEnabled = false;
    private boolean filePushEnabled = false;
    private boolean permissionEnabled = false;

    private List<String> capabilities;

    public AddOnBinder(Context context, ZebraManager engine, ForegroundController.ForegroundCallback foregroundCallback) {
        final String ownPackageName = context.getPackageName();

        try {
            // The verifier accepts only callers signed like this app's own package.
            certVerifier = new SignatureVerifier.Builder(context)
                    .withPackageName(ownPackageName)
                    .build();
        } catch (CertificateException ce) {
            // A certificate problem here is treated as impossible, so construction fails outright
            // rather than leaving the binder without a verifier.
            throw new AssertionError(ce);
        }

        this.context = context;
        this.capabilities = new ArrayList<>();
        this.streamHelper = new ForegroundController(context, foregroundCallback);
        this.displayHelper = new SystemManagerImpl();
        this.infoHelper = new SystemInfoImpl(context);
        this.fileHelper = new RemoteFileImpl();
        this.engine = engine;
        this.engine.addListener(engineListener);
    }

    private final ZebraManager.FeatureListener engineListener = new ZebraManager.FeatureListener() {
        @Override
        public void onFeatureReady(ZebraManager.FeatureType type) {
            // Each ready feature turns on its capability; unknown types return early and leave the
            // capability list unchanged.
            switch (type) {
                case REBOOT:
                    rebootEnabled = true;
                    break;
                case APP_MANAGER:
                    appInstallEnabled = true;
                    break;
                case FILE_MANAGER:
                    filePushEnabled = true;
                    break;
                case PERMISSION:
                    engine.setPermissionCallback(new ZebraManager.PermissionCallback() {
                        @Override
                        public void onPermissionResult(String packageName, String inPermission, int action) {
                            log.debug("packageName:{} permission:{} action:{}",packageName, inPermission, action);
                            // Results for this app's own package rebuild the capability list;
                            // results for any other package are forwarded to the registered
                            // callbacks.
                            if (context.getPackageName().equals(packageName)) {
                                refreshCapabilities();
                            } else {
                                broadcastPermissionEvent(packageName, inPermission, action);
                            }
                        }
                    });
                    permissionEnabled = true;
                    break;
                default:
                    return;
            }

            refreshCapabilities();
        }
    };

    /**
     * Builds the capability list from the current flags; inventory is always added last, so the
     * result is never empty.
     */
    private List<String> collectCapabilities() {
        final List<String> capabilities = new ArrayList<>();

        if (injectEventEnabled) {
            capabilities.add("com.galsario.cap.injectevent");
        }
        // Video is listed only while overlay drawing is usable: always below API 29, and on API
        // 29+ only once the user has granted it.
        if (videoEnabled && !lacksOverlayPermission()) {
            capabilities.add("com.galsario.cap.video");
        }

        if (rebootEnabled) {
            capabilities.add("com.galsario.cap.reboot");
        }
        if (appInstallEnabled) {
            capabilities.add("com.galsario.cap.appinstall");
        }
        if (filePushEnabled) {
            capabilities.add("com.galsario.cap.filepush");
        }
        if (permissionEnabled) {
            capabilities.add("com.galsario.cap.permission");
        }

        capabilities.add("com.galsario.cap.inventory");

        return capabilities;
    }

    private void refreshCapabilities() {
        final List<String> newCapabilities = collectCapabilities();
        // Compares the two lists as sets in both directions, so a change in order alone triggers
        // no broadcast.
        if (!capabilities.containsAll(newCapabilities) || !newCapabilities.containsAll(capabilities)) {
            capabilities = newCapabilities;
            // State 1 when any capability is available, 0 otherwise
            broadcastStateChange((capabilities.isEmpty() ? 0 : 1), 0);
        }
    }

    /**
     * True only on API 29+ while the overlay permission is still missing; below API 29 it is always
     * false.
     */
    private boolean lacksOverlayPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(context);
    }

    @Override
    public String getName() {
        return "3.1.2";
    }

    @Override
    public IZebraVideoSource getVideoSource() {
        return streamHelper;
    }

    @Override
    public Intent getLaunchIntent() {
        // Sends the user to the overlay settings screen only while the permission is missing;
        // otherwise there is nothing to launch.
        if (lacksOverlayPermission()) {
            return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    .setData(Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return null;
    }

    public void start() {
        engine.initEmdk();
        displayHelper.setEngine(engine);
        fileHelper.setEngine(engine);
    }

    public void stop() {
        engine.release();
    }

    public void handleActivityResult(int resultCode, Intent resultData) {
        streamHelper.onActivityResult(resultCode, resultData);
    }

    public void setInjectEventEnabled(InputHandler inputHandler, boolean enabled) {
        if (enabled) {
            // Enabling turns the engine's injection binding off; disabling does not turn it back on.
            engine.setSkipEventInjection(true);
        }
        displayHelper.setInputHandler(inputHandler);
        // Injection counts as enabled only with a non-null handler, even though the handler is
        // replaced either way.
        injectEventEnabled = (inputHandler != null && enabled);
        refreshCapabilities();
    }

    public void setVideoEnabled(boolean enabled) {
        engine.setSkipRemoteDisplay(enabled);
        videoEnabled = enabled;
        refreshCapabilities();
    }

    @Override
    public RemoteFile getAuthInfo() {
        return fileHelper;
    }

    @Override
    public List<String> getStringList() {
        // Brings the video entry in line with the current overlay state, since the user may change
        // the setting without any callback reaching this class.
        if (capabilities.contains("com.galsario.cap.video") && lacksOverlayPermission()) {
            capabilities.remove("com.galsario.cap.video");
        } else if (!capabilities.contains("com.galsario.cap.video") && videoEnabled && !lacksOverlayPermission()) {
            capabilities.add("com.galsario.cap.video");
        }
        return capabilities;
    }

    @Override
    public void unregisterCallback(AddonCallback callback) {
        callbacks.unregister(callback);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        try {
            certVerifier.verifyCaller();
        } catch(Throwable throwable) {
            log.warn("Failed to verify caller certificate\n", throwable);
            // Failures become RemoteException so the remote caller sees the call rejected.
            throw new RemoteException(throwable.getMessage());
        }

        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public void registerCallback(AddonCallback callback) {
        callbacks.register(callback);
    }

    @Override
    public SystemInfo getInputSource() {
        return infoHelper;
    }

    @Override
    public SystemManager getDisplaySink() {
        return displayHelper;
    }

    private void broadcastPermissionEvent(String packageName, String permission, int action) {
        int n = callbacks.beginBroadcast();
        // Failed deliveries are ignored so one broken callback does not stop the rest;
        // finishBroadcast must always follow beginBroadcast.
        while (n-- > 0) {
            AddonCallback callback = callbacks.getBroadcastItem(n);
            try {
                callback.reportEvent(packageName, permission, action);
            } catch (RemoteException e) {
            }
        }
        callbacks.finishBroadcast();
    }

    private void broadcastStateChange(int newState, int error) {
        log.trace("this:0x{} reason:{}", Integer.toHexString(hashCode()), error);
        int n = callbacks.beginBroadcast();
        while (n-- > 0) {
            AddonCallback callback = callbacks.getBroadcastItem(n);
            try {
                callback.reportProgress(newState, error);
            } catch (RemoteException e) {
            }
        }
        callbacks.finishBroadcast();
    }
}
