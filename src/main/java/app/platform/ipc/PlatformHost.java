package app.platform.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PlatformHost extends IInterface {
    int getState();

    int getCapability();

    PlatformProvider connect(PlatformListener listener);


    abstract class PlatformHostStub extends Binder implements PlatformHost {
        public PlatformHostStub() {
            // The descriptor must match the client's exactly. enforceInterface rejects calls whose
            // interface token differs.
            attachInterface(this, "com.galsario.streamer.platform.IDefaultPlatformHost");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.galsario.streamer.platform.IDefaultPlatformHost");
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformHost");
                    int value = this.getState();
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
                }
                case TRANSACTION_getCapability: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformHost");
                    int value = this.getCapability();
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
                }
                case TRANSACTION_connect: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformHost");
                    // asInterface maps a null binder to a null listener.
                    PlatformListener value = PlatformListener.PlatformListenerStub.asInterface(data.readStrongBinder());
                    PlatformProvider ret = this.connect(value);
                    reply.writeNoException();
                    // A null provider is sent as a null binder.
                    reply.writeStrongBinder(ret != null ? ret.asBinder() : null);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * These codes are a wire contract. Clients must number them the same way: getState at
     * FIRST_CALL_TRANSACTION, getCapability +1, connect +2.
     */
    int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION);
    int TRANSACTION_getCapability = (IBinder.FIRST_CALL_TRANSACTION + 1);
    int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 2);
}
