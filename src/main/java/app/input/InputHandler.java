package app.input;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;

/**
 * Client of the device's event-injection service, bound with the action
 * com.zebra.eventinjectionservice.IEventInjectionService. The Stub is the service side.
 */
public interface InputHandler extends IInterface {
    String DESCRIPTOR = "com.zebra.eventinjectionservice.IEventInjectionService";

    int TRANSACTION_authenticate = (IBinder.FIRST_CALL_TRANSACTION);
    int TRANSACTION_handleInputEvent = (IBinder.FIRST_CALL_TRANSACTION + 1);

    boolean authenticate() throws RemoteException;

    boolean handleInputEvent(InputEvent event, int mode) throws RemoteException;

    abstract class Stub extends Binder implements InputHandler {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static InputHandler asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof InputHandler) {
                return (InputHandler) iin;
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
                case TRANSACTION_handleInputEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    InputEvent event = null;
                    if (data.readInt() != 0) {
                        event = InputEvent.CREATOR.createFromParcel(data);
                    }
                    int mode = data.readInt();
                    boolean ret = this.handleInputEvent(event, mode);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements InputHandler {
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
            public boolean handleInputEvent(InputEvent event, int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (event != null) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(mode);
                    remote.transact(TRANSACTION_handleInputEvent, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
