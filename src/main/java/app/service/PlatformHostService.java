package app.service;

import android.content.Context;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.security.cert.CertificateException;

import app.input.InputHandler;
import app.platform.ipc.PlatformHost;
import app.platform.ipc.PlatformListener;
import app.platform.ipc.PlatformProvider;
import app.security.SignatureVerifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binder host that reports state and capability and broadcasts changes to registered listeners.
 * Every incoming transaction is checked against the caller's signature first.
 */
public class PlatformHostService extends PlatformHost.PlatformHostStub {
    private static final Logger log = LoggerFactory.getLogger("ST-AddOn");
    private final RemoteCallbackList<PlatformListener> callbacks = new RemoteCallbackList<PlatformListener>();
    private final PlatformProviderImpl provider;
    private int state;
    private int capability;
    private boolean active;
    private final SignatureVerifier verifier;

    public PlatformHostService(Context context) {
        this.state = 0;
        this.capability = 0;
        this.active = false;
        this.provider = new PlatformProviderImpl();

        try {
            this.verifier = new SignatureVerifier.Builder(context)
                    .withPackageName(context.getPackageName())
                    .build();
        } catch (CertificateException ce) {
            // A failed verifier build is treated as unrecoverable, because the service cannot
            // screen callers without it.
            throw new AssertionError(ce);
        }
    }

    private int computeCapability() {
        return active ? 4 : 0;
    }

    private int computeState() {
        return active ? 1 : 0;
    }

    private void updateStatus() {
        final int prevState = state;
        final int prevCapability = capability;

        state = computeState();
        capability = computeCapability();

        // Listeners are notified only when state or capability actually changed.
        if (state == prevState && capability == prevCapability) return;

        if (state != prevState)
            log.debug("new state:{}", state);

        if (capability != prevCapability)
            log.debug("new capability:{}", capability);

        broadcastState(state, capability);
    }

    private void broadcastState(int state, int capability) {
        int N = callbacks.beginBroadcast();
        // Counts down from N. Indexes passed to getBroadcastItem must stay below the value
        // beginBroadcast returned, and finishBroadcast must follow every beginBroadcast.
        while (N > 0) {
            try {
                // A failing listener is skipped so the remaining listeners are still notified.
                callbacks.getBroadcastItem(--N)
                        .onStateChanged(state, capability, 0, 0);
            } catch (RemoteException ignored) {
            }
        }
        callbacks.finishBroadcast();
    }


    @Override
    public int getCapability() {
        return capability;
    }

    public void setHandler(InputHandler handler, boolean isActive) {
        provider.setHandler(handler);
        // A null handler forces the inactive state regardless of isActive.
        active = (handler != null) && isActive;
        updateStatus();
    }

    @Override
    public PlatformProvider connect(PlatformListener listener) {
        if (listener != null) {
            // The listener is registered before the initial call, so it also receives every later
            // broadcast. The initial call reports the current values.
            callbacks.register(listener);
            try {
                listener.onStateChanged(state, capability, 0, 0);
            } catch (RemoteException re) {
                log.warn("Failed to notify client\n", re);
            }
        }

        return this.provider;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        try {
            // Runs before any dispatch, so an unverified caller gets a RemoteException for every
            // code, including interface queries.
            verifier.verifyCaller();
        } catch (Throwable t) {
            log.warn("Failed to verify caller certificate\n", t);
            throw new RemoteException(t.getMessage());
        }
        return super.onTransact(code, data, reply, flags);
    }
}
