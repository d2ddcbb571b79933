/*
 * Wraps the EMDK profile manager so the app can grant itself service and permission access,
 * install, upgrade and uninstall apps, copy and download files, and reboot. initEmdk asks the
 * factory for an EMDKManager with this object as listener. onOpened then stores the profile
 * manager, queues the access and permission profiles as ProfileTasks, sets the ready flags and
 * tells listeners which features are ready. Each operation builds an XML profile and hands it to a
 * ProfileTask. The task's background step calls processProfile, and its onPostExecute parses the
 * response into 0 or -2 and then either wakes a caller waiting on a per-operation lock or notifies
 * listeners. release, also reached through onClosed, clears that state and wakes every waiter.
 */
package com.galsario.streamer.addon.zebra;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.ProfileManager;
import com.symbol.emdk.VersionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zebra.ipc.SignatureUtils;

/**
 * Acts as its own EMDK listener: onOpened arms the feature flags and onClosed funnels into
 * release, so the public operations do work only between those two callbacks.
 */
public class ZebraManager implements EMDKManager.EMDKListener {
    private static final Logger logger = LoggerFactory.getLogger("ST-AddOn");
    private final Context context;
    /**
     * Set in onOpened and nulled in release; the blocking operations read it right after their
     * ready-flag check and rely on it being non-null whenever that flag is true.
     */
    private ProfileManager profileManager = null;
    private EMDKManager emdkManager = null;
    /**
     * Gate flags for the public operations: all four become true together near the end of onOpened
     * and go false in release, and a false flag makes the matching method return -2 at once
     * without touching the profile manager.
     */
    private boolean rebootReady = false;
    private boolean appManagerReady = false;
    private boolean fileManagerReady = false;
    private boolean permissionReady = false;

    /**
     * Set only by the bind task results; the matching access task notifies its listeners only when
     * its bind partner has already set this to true.
     */
    private boolean eventInjectionReady = false;
    private boolean remoteDisplayReady = false;

    /**
     * Read once in onOpened, so setting these after onOpened has run changes nothing until the
     * next onOpened.
     */
    private boolean skipEventInjection = false;
    private boolean skipRemoteDisplay = false;

    /**
     * Invoked from onPostExecute of a permission task whose profile returned 0; while null,
     * permission results are only logged.
     */
    private PermissionCallback permissionCallback;

    /**
     * Guarded by synchronizing on the list itself when adding, when clearing and while
     * notifyListeners iterates.
     */
    private final List<FeatureListener> listeners = new ArrayList<>();

    /**
     * One monitor per blocking operation. The caller waits on it for the profile result, the
     * matching ProfileTask case in onPostExecute calls notifyAll on it, and release wakes it too.
     * The same monitor also paces the one-second polls for a pending previous request.
     */
    private final Object installLock = new Object();
    private final Object upgradeLock = new Object();
    private final Object uninstallLock = new Object();
    private final Object downloadLock = new Object();
    private final Object copyLock = new Object();

    /**
     * Produces the EMDKManager in initEmdk; the default factory calls EMDKManager.getEMDKManager.
     */
    private ZebraManager.EmdkFactory emdkFactory = new ZebraManager.DefaultEmdkFactory();

    public ZebraManager(Context context) {
        this.context = context;
    }

    /**
     * Walks every pull-parser event to the end of the document and keeps attributes from
     * parm-error and characteristic-error start tags, so a later error tag overwrites fields from
     * an earlier one. Returns 0 when no parm name, error type or description was found and -2
     * otherwise. Example: a response holding only a characteristic-error with type AppMgr leaves
     * errorType as AppMgr, so the method logs the failure and returns -2.
     */
    private int parseProfileResult(XmlPullParser parser, String prefix) {
        String errorDescription = "";
        String errorType = "";
        String parmErrorName = "";
        String parmErrorValue = "";
        try {
            // getName is null for non-tag events, but it is dereferenced only after the START_TAG
            // check.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                final String name = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if (name.equals("parm-error")) {
                        parmErrorName = parser.getAttributeValue(null, "name");
                        errorDescription = parser.getAttributeValue(null, "desc");
                        parmErrorValue = parser.getAttributeValue(null, "value");
                    }
                    if (name.equals("characteristic-error")) {
                        errorType = parser.getAttributeValue(null, "type");
                        errorDescription = parser.getAttributeValue(null, "desc");
                    }
                }
            }
        } catch (Exception ex) {
            // A parse error stops the walk, and the fields collected before it still decide the
            // result; a malformed response with no error tag read yet therefore counts as success.
            logger.warn(ex.getMessage());
        }

        // TextUtils.isEmpty also treats the null that getAttributeValue returns for a missing
        // attribute as empty.
        if (TextUtils.isEmpty(parmErrorName) && TextUtils.isEmpty(errorType) && TextUtils.isEmpty(errorDescription)) {
            logger.info("Profile <{}> success.", prefix);
            return 0;
        }

        logger.info("Profile <{}> failed: (Type: {}, {}: {}, Error Description: {})",
                prefix,
                errorType,
                parmErrorName,
                parmErrorValue,
                errorDescription);

        return -2;
    }

    /**
     * Queues two profiles in order: the first with ServiceAccessAction 1 for the event injection
     * service, the second with ServiceAccessAction 4 naming this package and signature as caller.
     * Their operations, bind_event and event, let onPostExecute report EVENT_INJECTION only when
     * both returned 0.
     */
    private void bindEventInjectionService(String packageName, String signature) {
        final String[] profileName = new String[]{
                "profile-bindService",
                "profile-accessService",
        };

        final String profileData1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profileName[0] + "\"/>" +
                "<characteristic type=\"AccessMgr\" version=\"8.3\">" +
                "<parm name=\"ServiceAccessAction\" value=\"1\"/>" +
                "<parm name=\"ServiceIdentifier\" value=\"com.zebra.eventinjectionservice\"/>" +
                "</characteristic>" +
                "</characteristic>";
        final String profileData2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profileName[1] + "\"/>" +
                "<characteristic type=\"AccessMgr\" version=\"8.3\">" +
                "<parm name=\"ServiceAccessAction\" value=\"4\"/>" +
                "<parm name=\"ServiceIdentifier\" value=\"com.zebra.eventinjectionservice\"/>" +
                "<parm name=\"CallerPackageName\" value=\"" + packageName + "\"/>" +
                "<parm name=\"CallerSignature\" value=\"" + signature + "\"/>" +
                "</characteristic>" +
                "</characteristic>";

        // AsyncTask.execute runs tasks one at a time in submission order, so the bind result is
        // handled before the access result that checks eventInjectionReady.
        new ProfileTask(profileName[0], "bind_event").execute(profileData1);
        new ProfileTask(profileName[1], "event").execute(profileData2);
    }

    /**
     * Single access profile with OperationMode 1 for the IMEI content URI, naming this package and
     * signature as caller; the IMEI case in onPostExecute notifies listeners only on result 0.
     */
    private void requestImeiAccess(String packageName, String signature) {
        final String[] profileName = new String[]{
                "profile-accessService"
        };
        final String profileData1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profileName[0] + "\"/>" +
                "<characteristic type=\"AccessMgr\" version=\"8.3\">" +
                "<parm name=\"OperationMode\" value=\"1\"/>" +
                "<parm name=\"ServiceAccessAction\" value=\"4\"/>" +
                "<parm name=\"ServiceIdentifier\" value=\"content://oem_info/wan/imei\"/>" +
                "<parm name=\"CallerPackageName\" value=\"" + packageName + "\"/>" +
                "<parm name=\"CallerSignature\" value=\"" + signature + "\"/>" +
                "</characteristic>" +
                "</characteristic>";

        new ProfileTask(profileName[0], "IMEI").execute(profileData1);
    }

    /**
     * Same bind-then-access pair as the event injection profiles, with AccessMgr version 9.3 and
     * the remote display service; onPostExecute reports REMOTE_DISPLAY only after both bind_remote
     * and remote return 0.
     */
    private void bindRemoteDisplayService(String packageName, String signature) {
        final String[] profileName = new String[]{
                "profile-bindService",
                "profile-accessService",
        };

        final String profileData1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profileName[0] + "\"/>" +
                "<characteristic type=\"AccessMgr\" version=\"9.3\">" +
                "<parm name=\"ServiceAccessAction\" value=\"1\"/>" +
                "<parm name=\"ServiceIdentifier\" value=\"com.zebra.remotedisplayservice\"/>" +
                "</characteristic>" +
                "</characteristic>";
        final String profileData2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profileName[1] + "\"/>" +
                "<characteristic type=\"AccessMgr\" version=\"9.3\">" +
                "<parm name=\"ServiceAccessAction\" value=\"4\"/>" +
                "<parm name=\"ServiceIdentifier\" value=\"com.zebra.remotedisplayservice\"/>" +
                "<parm name=\"CallerPackageName\" value=\"" + packageName + "\"/>" +
                "<parm name=\"CallerSignature\" value=\"" + signature + "\"/>" +
                "</characteristic>" +
                "</characteristic>";

        new ProfileTask(profileName[0], "bind_remote").execute(profileData1);
        new ProfileTask(profileName[1], "remote").execute(profileData2);
    }

    /**
     * Grants this package access to the build serial content URI; the SN case notifies
     * SERIAL_NUMBER listeners when the profile returns 0.
     */
    private void requestSerialAccess(String packageName, String signature) {
        final String[] profileName = new String[]{
                "profile-accessService"
        };
        final String profileData1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profileName[0] + "\"/>" +
                "<characteristic type=\"AccessMgr\" version=\"8.3\">" +
                "<parm name=\"OperationMode\" value=\"1\"/>" +
                "<parm name=\"ServiceAccessAction\" value=\"4\"/>" +
                "<parm name=\"ServiceIdentifier\" value=\"content://oem_info/oem.zebra.secure/build_serial\"/>" +
                "<parm name=\"CallerPackageName\" value=\"" + packageName + "\"/>" +
                "<parm name=\"CallerSignature\" value=\"" + signature + "\"/>" +
                "</characteristic>" +
                "</characteristic>";

        new ProfileTask(profileName[0], "SN").execute(profileData1);
    }

    /**
     * Calls each listener while holding the list's monitor, so addListener and release block until
     * all callbacks return. It runs on whichever thread triggered it: the thread running onOpened,
     * or the main thread from onPostExecute.
     */
    private void notifyListeners(FeatureType type) {
        synchronized (listeners) {
            for (FeatureListener listener : listeners) {
                listener.onFeatureReady(type);
            }
        }
    }


    /**
     * Only starts the EMDK connection and logs its status code; the features become usable later,
     * when onOpened is called back. With a null factory nothing happens and no ready flag is ever
     * set.
     */
    public void initEmdk() {
        if (emdkFactory != null) {
            EMDKResults result = emdkFactory.withContext(context)
                    .withListener(this)
                    .create();
            logger.info("Create EMDKManager object : {}", result.statusCode);
        }
    }

    /**
     * Builds an AccessMgr permission profile, HTML-encoding the permission and package names so
     * quotes or ampersands cannot break the XML attributes, and returns 0 as soon as the task is
     * queued. The outcome reaches permissionCallback later, carrying the package, permission and
     * action stored on the task.
     */
    protected int applyPermission(String packageName, String signature, String permissionName, int permissionAction) {
        final String profile = "profile-permission";

        final String profileData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profile + "\"/>" +
                "<characteristic type=\"AccessMgr\" version=\"10.0\">" +
                "<parm name=\"PermissionAccessAction\" value=\"" + permissionAction + "\"/>" +
                "<parm name=\"PermissionAccessPermissionName\" value=\"" + TextUtils.htmlEncode(permissionName) + "\"/>" +
                "<parm name=\"PermissionAccessPackageName\" value=\"" + TextUtils.htmlEncode(packageName) + "\"/>" +
                "<parm name=\"PermissionAccessSignature\" value=\"" + signature + "\"/>" +
                "</characteristic>" +
                "</characteristic>";

        new ZebraManager.ProfileTask(profile, "permission")
                .setCallerPackage(packageName)
                .setPermission(permissionName, permissionAction)
                .execute(profileData);
        return 0;
    }

    /**
     * Returns -2 before onOpened has finished, after release, or when the signatures cannot be
     * encoded; otherwise it queues the profile and returns 0 without waiting for the result.
     */
    public int grantPermission(String packageName, Signature[] signatures, String permissionName, int permissionAction) {
        if (!permissionReady)
            return -2;

        final String signature = SignatureUtils.encodeSignature(signatures);
        if (signature == null) {
            return -2;
        }
        return applyPermission(packageName, signature, permissionName, permissionAction);
    }

    /**
     * Clears listeners and the ready flags, so later operations return -2 until onOpened runs
     * again, and wakes the blocked operations. A woken operation whose task has not finished sees
     * resultCode -100 and returns -2. The EMDK manager is released last.
     */
    public void release() {
        synchronized (listeners) {
            listeners.clear();
        }
        rebootReady = appManagerReady = fileManagerReady = permissionReady = false;

        synchronized (installLock) {
            installLock.notifyAll();
        }

        synchronized (upgradeLock) {
            upgradeLock.notifyAll();
        }

        synchronized (uninstallLock) {
            uninstallLock.notifyAll();
        }

        synchronized (downloadLock) {
            downloadLock.notifyAll();
        }

        synchronized (copyLock) {
            copyLock.notifyAll();
        }

        profileManager = null;

        // Null when onOpened never ran, in which case release only clears listeners and flags and
        // wakes waiters.
        if (emdkManager != null) {
            emdkManager.release();
            emdkManager = null;
        }
    }

    public void setPermissionCallback(PermissionCallback callback) {
        this.permissionCallback = callback;
    }

    public void setSkipEventInjection(boolean skipEventInjection) {
        this.skipEventInjection = skipEventInjection;
    }

    public void setSkipRemoteDisplay(boolean skipRemoteDisplay) {
        this.skipRemoteDisplay = skipRemoteDisplay;
    }

    /**
     * Blocks the calling thread until the uninstall case of onPostExecute reports back, so it must
     * be called off the main thread, where onPostExecute is delivered. Returns the parsed 0 or -2,
     * or -2 when not ready, when interrupted, or when woken without a parsed result.
     */
    public int uninstallApp(String packageName) {
        if (!appManagerReady)
            return -2;

        // Wait if there is a previous request being processed
        while (profileManager.isPreviousRequestPending()) {
            synchronized (uninstallLock) {
                try {
                    // Each pass waits at most one second before polling again, and a notifyAll on
                    // this lock from a finishing uninstall or from release cuts the wait short.
                    uninstallLock.wait(1000);
                } catch (InterruptedException e) {
                    logger.warn("Error:{}", e.getMessage());
                    return -2;
                }
            }
        }

        final String[] profileName = new String[]{
                "profile-app"
        };
        final String profileData1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profileName[0] + "\"/>" +
                "<characteristic type=\"AppMgr\" version=\"5.0\">" +
                "<parm name=\"Action\" value=\"Uninstall\"/>" +
                "<parm name=\"Package\" value=\"" + TextUtils.htmlEncode(packageName) + "\"/>" +
                "</characteristic>" +
                "</characteristic>";

        // execute() returns the task itself, so its resultCode can be read once onPostExecute has
        // notified uninstallLock. The task is queued while the lock is held, so that notify can
        // only come after the wait has begun.
        ProfileTask uninstallTask;
        synchronized (uninstallLock) {
            try {
                uninstallTask = (ProfileTask) new ProfileTask(profileName[0], "uninstall").execute(profileData1);
                // No timeout here: only the uninstall case of onPostExecute or release ends this
                // wait.
                uninstallLock.wait();
            } catch (InterruptedException e) {
                logger.warn("uninstall app error:{}", e.getMessage());
                return -2;
            }
        }

        final int result = uninstallTask.resultCode;
        // -100 means onPostExecute parsed nothing, either because the status was not CHECK_XML or
        // because release woke the wait first. Cancelling stops a still-pending task from reaching
        // onPostExecute later.
        if (result == -100) {
            uninstallTask.cancel(true);
            return -2;
        }
        return result;
    }

    /**
     * Same blocking flow as uninstallApp with an Upgrade action; url is HTML-encoded into the APK
     * parameter, and upgradeFromUri passes a local file path here.
     */
    public int upgradeApp(String url) {
        if (!appManagerReady)
            return -2;

        // Wait if there is a previous request being processed
        while (profileManager.isPreviousRequestPending()) {
            synchronized (upgradeLock) {
                try {
                    upgradeLock.wait(1000);
                } catch (InterruptedException e) {
                    logger.warn("Error:{}", e.getMessage());
                    return -2;
                }
            }
        }

        final String[] profileName = new String[]{
                "profile-app"
        };
        final String profileData1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profileName[0] + "\"/>" +
                "<characteristic type=\"AppMgr\" version=\"5.0\">" +
                "<parm name=\"Action\" value=\"Upgrade\"/>" +
                "<parm name=\"APK\" value=\"" + TextUtils.htmlEncode(url) + "\"/>" +
                "</characteristic>" +
                "</characteristic>";

        ProfileTask upgradeTask;
        // The task is queued while upgradeLock is held, so the upgrade case's notifyAll cannot
        // arrive before this thread waits.
        synchronized (upgradeLock) {
            try {
                upgradeTask = (ProfileTask) new ProfileTask(profileName[0], "upgrade").execute(profileData1);
                upgradeLock.wait();
            } catch (InterruptedException e) {
                logger.warn("upgrade app error:{}", e.getMessage());
                return -2;
            }
        }

        final int result = upgradeTask.resultCode;
        if (result == -100) {
            upgradeTask.cancel(true);
            return -2;
        }
        return result;
    }

    /**
     * Listeners added after onOpened has run get none of the earlier feature notifications;
     * nothing replays them.
     */
    public void addListener(FeatureListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void onClosed() {
        logger.trace("");
        release();
    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        logger.trace("emdkManager:{}", emdkManager);
        this.emdkManager = emdkManager;

        // A missing version manager only changes the logged MX version to unknown.
        VersionManager versionManager = (VersionManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.VERSION);
        final String mxVersion = versionManager == null ? "unknown" :
                versionManager.getVersion(VersionManager.VERSION_TYPE.MX);
        logger.info("MX version:{}", mxVersion);

        // Obtain the profile manager object.
        profileManager = (ProfileManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.PROFILE);
        if (profileManager == null) {
            logger.warn("Failed to get profile manager");
            return;
        }
        final String packageName = context.getPackageName();
        String signature = null;
        try {
            signature = SignatureUtils.getApkSignatureHash(context);
        } catch (PackageManager.NameNotFoundException e) {
            logger.warn("Error:{}", e.getMessage());
        }
        // Without a signature hash none of the caller-identifying profiles can be built, so no
        // feature is announced.
        if (signature == null) {
            return;
        }

        requestSerialAccess(packageName, signature);
        requestImeiAccess(packageName, signature);
        if (!skipEventInjection) {
            bindEventInjectionService(packageName, signature);
        }

        // SYSTEM_ALERT_WINDOW is requested through the profile with action 1 on Android 10 and
        // later only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            applyPermission(packageName, signature, "android.permission.SYSTEM_ALERT_WINDOW", 1);
        }
        if (!skipRemoteDisplay) {
            bindRemoteDisplayService(packageName, signature);
        }

        // Each flag is set just before its announcement, in the order PERMISSION, REBOOT,
        // APP_MANAGER, FILE_MANAGER, so a listener reacting to one can call the matching operation
        // immediately.
        permissionReady = true;
        notifyListeners(FeatureType.PERMISSION);

        rebootReady = true;
        notifyListeners(FeatureType.REBOOT);

        appManagerReady = true;
        notifyListeners(FeatureType.APP_MANAGER);

        fileManagerReady = true;
        notifyListeners(FeatureType.FILE_MANAGER);
    }

    /**
     * Copies the content behind uri into a file in the public Downloads temp folder, hands that
     * path to copyFile, then deletes the temporary file whatever copyFile returned. Returns -2 if
     * the stream could not be copied.
     */
    public int importFromUri(Uri uri, String targetPath) {
        logger.debug("uri:{} destPath:{}", uri, targetPath);
        String sourceFilePath = null;
        File cacheFile = null;

        try {
            File tempDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "temp");
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
            String uriStr = uri.toString();
            // The substring keeps the leading slash, and File resolves it under tempDir: a URI
            // string ending in /docs/report.pdf gives temp/report.pdf.
            cacheFile = new File(tempDir, uriStr.substring(uriStr.lastIndexOf("/")));

            try (FileOutputStream fos = new FileOutputStream(cacheFile);
                 InputStream is = context.getContentResolver().openInputStream(uri)) {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
            }

            sourceFilePath = cacheFile.getAbsolutePath();
        } catch (IOException e) {
            logger.warn("Failed to open file - {}", e.getMessage());
        }
        // Stays null after any IOException, including one from the content resolver, so no profile
        // is sent.
        if (TextUtils.isEmpty(sourceFilePath)) {
            return -2;
        }

        int returnResult = copyFile(sourceFilePath, targetPath);

        // Runs only after copyFile has returned, because copyFile blocks until the FileMgr profile
        // has finished with the source file.
        try {
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } catch (Exception e) {
            logger.warn("Failed to delete temp file <{}> - {}", sourceFilePath, e.getMessage());
        }

        return returnResult;
    }

    /**
     * Blocking FileMgr copy between two local paths, with IfDuplicate fixed at 1 and both paths
     * HTML-encoded into the XML. Returns -2 when not ready, when interrupted or when no result was
     * parsed; otherwise it returns the parsed code.
     */
    public int copyFile(String sourcePath, String targetPath) {
        if (!fileManagerReady)
            return -2;

        // Wait if there is a previous request being processed
        while (profileManager.isPreviousRequestPending()) {
            synchronized (copyLock) {
                try {
                    copyLock.wait(1000);
                } catch (InterruptedException e) {
                    logger.warn("Error:{}", e.getMessage());
                    return -2;
                }
            }
        }


        final String profile = "profile-file";

        final String profileData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profile + "\"/>" +
                "<characteristic type=\"FileMgr\" version=\"7.1\">" +
                "<parm name=\"FileAction\" value=\"1\"/>" +
                "<characteristic type=\"file-details\">" +
                "<parm name=\"SourceAccessMethod\" value=\"2\"/>" +
                "<parm name=\"SourcePathAndFileName\" value=\"" + TextUtils.htmlEncode(sourcePath) + "\"/>" +
                "<parm name=\"TargetAccessMethod\" value=\"2\"/>" +
                "<parm name=\"TargetPathAndFileName\" value=\"" + TextUtils.htmlEncode(targetPath) + "\"/>" +
                "<parm name=\"IfDuplicate\" value=\"1\"/>" +
                "</characteristic>" +
                "</characteristic>" +
                "</characteristic>";
        ProfileTask copyTask;
        synchronized (copyLock) {
            try {
                copyTask = (ProfileTask) new ProfileTask(profile, "copy").execute(profileData);
                copyLock.wait();
            } catch (InterruptedException e) {
                logger.warn("copy file error:{}", e.getMessage());
                return -2;
            }
        }

        final int result = copyTask.resultCode;
        if (result == -100) {
            copyTask.cancel(true);
            return -2;
        }
        return result;
    }

    /**
     * The task is queued with a single null XML element and 0 is returned at once. reboot has no
     * case in onPostExecute, so its outcome appears at most in the log.
     */
    public int reboot() {
        if (!rebootReady)
            return -2;

        new ProfileTask("profile-reboot", "reboot").execute(new String[1]);
        return 0;
    }

    /**
     * Downloads url to targetPath and waits for the result; ifDuplicate true sends IfDuplicate 1
     * and false sends 3.
     */
    public int downloadFile(String url, String targetPath, boolean ifDuplicate) {
        if (!fileManagerReady)
            return -2;

        final String[] profileName = new String[]{
                "profile-file"
        };

        final String profileData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profileName[0] + "\"/>" +
                "<characteristic type=\"FileMgr\" version=\"7.1\">" +
                "<parm name=\"FileAction\" value=\"1\"/>" +
                "<characteristic type=\"file-details\">" +
                "<parm name=\"SourceAccessMethod\" value=\"1\"/>" +
                "<parm name=\"SourceURI\" value=\"" + TextUtils.htmlEncode(url) + "\"/>" +
                "<parm name=\"TargetAccessMethod\" value=\"2\"/>" +
                "<parm name=\"TargetPathAndFileName\" value=\"" + TextUtils.htmlEncode(targetPath) + "\"/>" +
                "<parm name=\"IfDuplicate\" value=\"" +
                (ifDuplicate ? 1 : 3) +
                "\"/>" +
                "</characteristic>" +
                "</characteristic>" +
                "</characteristic>";

        ProfileTask downloadTask;
        synchronized (downloadLock) {
            try {
                downloadTask = (ProfileTask) new ProfileTask(profileName[0], "download").execute(profileData);
                downloadLock.wait();
            } catch (InterruptedException e) {
                logger.warn("download file error:{}", e.getMessage());
                return -2;
            }
        }

        final int result = downloadTask.resultCode;
        if (result == -100) {
            downloadTask.cancel(true);
            return -2;
        }
        return result;
    }


    /**
     * Stages the APK behind uri in the public Downloads apk folder, runs upgradeApp on that local
     * path and then deletes the staged file. Returns -2 when staging failed, otherwise the
     * upgradeApp result.
     */
    public int upgradeFromUri(Uri uri) {
        logger.debug("uri:{}", uri);
        String upgradeUrl = null;
        File cacheFile = null;

        try {
            File apkDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "apk");
            if (!apkDir.exists()) {
                apkDir.mkdir();
            }
            String uriStr = uri.toString();
            cacheFile = new File(apkDir, uriStr.substring(uriStr.lastIndexOf("/")));

            try (FileOutputStream fos = new FileOutputStream(cacheFile);
                 InputStream is = context.getContentResolver().openInputStream(uri)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
            }

            upgradeUrl = cacheFile.getAbsolutePath();
        } catch (IOException e) {
            logger.warn("Failed to open apk file - {}", e.getMessage());
        }
        if (TextUtils.isEmpty(upgradeUrl)) {
            return -2;
        }

        int upgradeResult = upgradeApp(upgradeUrl);

        try {
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } catch (Exception e) {
            logger.warn("Failed to delete temp apk <{}> - {}", upgradeUrl, e.getMessage());
        }

        return upgradeResult;
    }

    /**
     * Install counterpart of upgradeApp, with the same polling of isPreviousRequestPending, the
     * same blocking wait on its own lock and the same mapping of -100 to -2.
     */
    public int installApp(String url) {
        if (!appManagerReady)
            return -2;

        // Wait if there is a previous request being processed
        while (profileManager.isPreviousRequestPending()) {
            synchronized (installLock) {
                try {
                    installLock.wait(1000);
                } catch (InterruptedException e) {
                    logger.warn("Error:{}", e.getMessage());
                    return -2;
                }
            }
        }

        final String[] profileName = new String[]{
                "profile-app"
        };
        final String profileData1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<characteristic type=\"Profile\">" +
                "<parm name=\"ProfileName\" value=\"" + profileName[0] + "\"/>" +
                "<characteristic type=\"AppMgr\" version=\"5.0\">" +
                "<parm name=\"Action\" value=\"Install\"/>" +
                "<parm name=\"APK\" value=\"" + TextUtils.htmlEncode(url) + "\"/>" +
                "</characteristic>" +
                "</characteristic>";

        ProfileTask installTask;
        synchronized (installLock) {
            try {
                installTask = (ProfileTask) new ProfileTask(profileName[0], "install").execute(profileData1);
                installLock.wait();
            } catch (InterruptedException e) {
                logger.warn("install app error:{}", e.getMessage());
                return -2;
            }
        }

        final int result = installTask.resultCode;
        if (result == -100) {
            installTask.cancel(true);
            return -2;
        }
        return result;
    }

    /**
     * Receives a permission result only after the profile returned 0; action is the value
     * originally passed to applyPermission.
     */
    interface PermissionCallback {
        void onPermissionResult(String packageName, String permissionName, int action);
    }

    /**
     * REBOOT, APP_MANAGER, FILE_MANAGER and PERMISSION are announced from onOpened; SERIAL_NUMBER,
     * IMEI, EVENT_INJECTION and REMOTE_DISPLAY are announced only after their profiles return 0.
     */
    public enum FeatureType {
        EVENT_INJECTION,
        REMOTE_DISPLAY,
        SERIAL_NUMBER,
        IMEI,
        REBOOT,
        APP_MANAGER,
        FILE_MANAGER,
        PERMISSION,
    }

    /**
     * Called synchronously inside notifyListeners while the listener list is locked.
     */
    interface FeatureListener {
        void onFeatureReady(FeatureType type);
    }

    /**
     * Inner class because onPostExecute reads and writes ZebraManager state: the locks, the ready
     * flags, the listeners and permissionCallback. As with any AsyncTask, each instance can be
     * executed once.
     */
    private class ProfileTask extends AsyncTask<String, Void, EMDKResults> {
        // Stays -100 until a result has been parsed from the profile response
        public int resultCode = -100;

        /**
         * profileName goes to processProfile, and operation selects the switch case in
         * onPostExecute and starts the log prefix.
         */
        private final String profileName;
        private final String operation;

        /**
         * Set only through the chained setters on permission tasks; a null permissionName marks
         * every other task.
         */
        private String permissionName;
        private int permissionAction;
        private String callerPackage;

        ProfileTask(String profileName, String operation) {
            this.profileName = profileName;
            this.operation = operation;
        }

        @Override
        protected EMDKResults doInBackground(String... xmlData) {
            // Runs off the main thread and passes the varargs array to processProfile as the
            // profile's XML data.
            return profileManager.processProfile(profileName, ProfileManager.PROFILE_FLAG.SET, xmlData);
        }

        @Override
        protected void onPostExecute(EMDKResults results) {
            super.onPostExecute(results);

            // Only a CHECK_XML status is parsed; any other status leaves resultCode at -100, which
            // the blocking callers turn into -2.
            if (results.statusCode == EMDKResults.STATUS_CODE.CHECK_XML) {
                String xml = results.getStatusString();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(xml));
                    resultCode = parseProfileResult(parser, this.toString());
                } catch (XmlPullParserException e) {
                    logger.warn(e.getMessage());
                }
            }

            // The blocking operations are woken whatever the result, while the other cases act
            // only on resultCode 0.
            switch (operation) {
                case "uninstall":
                    synchronized (uninstallLock) {
                        uninstallLock.notifyAll();
                    }
                    break;
                case "install":
                    synchronized (installLock) {
                        installLock.notifyAll();
                    }
                    break;
                case "copy":
                    synchronized (copyLock) {
                        copyLock.notifyAll();
                    }
                    break;
                case "download":
                    synchronized (downloadLock) {
                        downloadLock.notifyAll();
                    }
                    break;
                case "SN":
                    if (resultCode == 0) {
                        logger.info("Success to grant the permission to access serial number.");
                        notifyListeners(FeatureType.SERIAL_NUMBER);
                    }
                    break;
                case "IMEI":
                    if (resultCode == 0) {
                        logger.info("Success to grant the permission to access IMEI.");
                        notifyListeners(FeatureType.IMEI);
                    }
                    break;
                case "upgrade":
                    synchronized (upgradeLock) {
                        upgradeLock.notifyAll();
                    }
                    break;
                case "bind_remote":
                    if (resultCode == 0) {
                        remoteDisplayReady = true;
                    }
                    break;
                case "remote":
                    if (resultCode == 0 && remoteDisplayReady) {
                        notifyListeners(FeatureType.REMOTE_DISPLAY);
                    }
                    break;
                case "bind_event":
                    if (resultCode == 0) {
                        eventInjectionReady = true;
                    }
                    break;
                case "event":
                    if (resultCode == 0 && eventInjectionReady) {
                        notifyListeners(FeatureType.EVENT_INJECTION);
                    }
                    break;
                case "permission":
                    if (resultCode == 0 && permissionCallback != null
                            && permissionName != null) {
                        permissionCallback.onPermissionResult(
                                this.callerPackage,
                                this.permissionName,
                                this.permissionAction);
                    }
                    break;
            }
        }

        public ProfileTask setPermission(String permission, int action) {
            this.permissionName = permission;
            this.permissionAction = action;
            return this;
        }

        public ProfileTask setCallerPackage(String callerPackage) {
            this.callerPackage = callerPackage;
            return this;
        }

        /**
         * Used as the log prefix in parseProfileResult. Example: operation permission, permission
         * android.permission.SYSTEM_ALERT_WINDOW, action 1 and caller com.example.app give
         * permission:android.permission.SYSTEM_ALERT_WINDOW:1:com.example.app; tasks without a
         * permission log just the operation.
         */
        @Override
        public String toString() {
            return permissionName == null ? operation :
                    operation + ":" + permissionName + ":" + permissionAction + ":" + callerPackage;
        }
    }

    /**
     * Builder-style factory: create reads the context and listener fields, so withContext and
     * withListener must be called first, as initEmdk does.
     */
    abstract static class EmdkFactory {
        Context context;
        EMDKManager.EMDKListener listener;

        abstract EMDKResults create();

        EmdkFactory withContext(Context context) {
            this.context = context;
            return this;
        }

        EmdkFactory withListener(EMDKManager.EMDKListener listener) {
            this.listener = listener;
            return this;
        }
    }

    private static class DefaultEmdkFactory extends ZebraManager.EmdkFactory {

        /**
         * The EMDKResults returned here only goes back to initEmdk for logging; the manager itself
         * arrives later through the listener's onOpened.
         */
        @Override
        EMDKResults create() {
            return EMDKManager.getEMDKManager(context, listener);
        }
    }

}
