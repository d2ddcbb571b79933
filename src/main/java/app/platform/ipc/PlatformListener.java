package app.platform.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PlatformListener extends IInterface {
    void onStateChanged(int state, int capability, int stateMsg, int session) throws RemoteException;

    abstract class PlatformListenerStub extends Binder implements PlatformListener {
        public static PlatformListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from the same process returns its local object directly with no parceling.
            // Otherwise calls go through a proxy.
            IInterface iin = obj.queryLocalInterface("com.galsario.streamer.platform.IDefaultPlatformProviderClient");
            if (iin instanceof PlatformListener) {
                return (PlatformListener) iin;
            }
            return new PlatformListenerProxy(obj);
        }

        private static class PlatformListenerProxy implements PlatformListener {
            private IBinder remote;

            PlatformListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onStateChanged(int state, int capability, int stateMsg, int session) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galsario.streamer.platform.IDefaultPlatformProviderClient");
                    data.writeInt(state);
                    data.writeInt(capability);
                    data.writeInt(stateMsg);
                    data.writeInt(session);
                    // Flag 0 makes the call synchronous, so it blocks until the listener returns.
                    // readException rethrows any exception the remote side reported.
                    this.remote.transact(TRANSACTION_onStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * The listener's only transaction code. It must match the implementing side.
     */
    int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION);
}
