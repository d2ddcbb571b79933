package display;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client of the device's remote-display service. The Stub is the service side.
 */
public interface RemoteDisplayHandler extends IInterface {
    String DESCRIPTOR = "com.zebra.remotedisplayservice.IRemoteDisplayService";

    int TRANSACTION_authenticate = (IBinder.FIRST_CALL_TRANSACTION);
    int TRANSACTION_enableRemoteDisplay = (IBinder.FIRST_CALL_TRANSACTION + 1);

    boolean authenticate() throws RemoteException;

    void enableRemoteDisplay(boolean enable) throws RemoteException;

    abstract class Stub extends Binder implements RemoteDisplayHandler {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteDisplayHandler asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof RemoteDisplayHandler) {
                return (RemoteDisplayHandler) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_authenticate: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean ret = this.authenticate();
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_enableRemoteDisplay: {
                    data.enforceInterface(DESCRIPTOR);
                    this.enableRemoteDisplay(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RemoteDisplayHandler {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean authenticate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_authenticate, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void enableRemoteDisplay(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enable ? 1 : 0);
                    remote.transact(TRANSACTION_enableRemoteDisplay, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
