package app.platform.ipc;

import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.Surface;

/**
 * Binder interface whose stub unmarshals each call and writes its result back to the caller.
 */
public interface PlatformProvider extends IInterface {
    IBinder getServiceBinder(String serviceName, IBinder callerToken);

    int getLastError();

    int getCount();

    int getSessionId(IBinder callerToken);

    int injectEvent(InputEvent event, int displayId) throws RemoteException;

    int lookupDisplayId(String tag);

    int attachSurface(IBinder callerToken, Surface surface, int displayId);

    int setSurfaceBounds(IBinder callerToken, int displayId, Rect videoRegion, Rect bounds);

    PlatformSurface createSurface(int width, int height, int density, int options);


    abstract class PlatformProviderStub extends Binder implements PlatformProvider {
        public PlatformProviderStub() {
            attachInterface(this, "com.galsario.streamer.platform.IDefaultPlatformProvider");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads its arguments in exactly the order the client wrote them. Any
            // mismatch misreads every later field.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.galsario.streamer.platform.IDefaultPlatformProvider");
                    return true;
                }
                case TRANSACTION_getServiceBinder: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformProvider");
                    String serviceName = data.readString();
                    IBinder value = data.readStrongBinder();
                    IBinder ret = this.getServiceBinder(serviceName, value);
                    reply.writeNoException();
                    reply.writeStrongBinder(ret);
                    return true;
                }
                case TRANSACTION_attachSurface: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformProvider");
                    IBinder callerToken = data.readStrongBinder();
                    Surface surface = null;
                    // Nullable parcelables are preceded by an int flag. 0 means null; any other
                    // value means the object follows.
                    if (data.readInt() != 0) {
                        surface = Surface.CREATOR.createFromParcel(data);
                    }
                    int displayId = data.readInt();
                    int value = this.attachSurface(callerToken, surface, displayId);
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
                }
                case TRANSACTION_setSurfaceBounds: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformProvider");
                    IBinder callerToken = data.readStrongBinder();
                    int displayId = data.readInt();
                    // The video region's flag and Rect come before those of bounds.
                    Rect videoRegion = null;
                    if (data.readInt() != 0) {
                        videoRegion = Rect.CREATOR.createFromParcel(data);
                    }
                    Rect bounds = null;
                    if (data.readInt() != 0) {
                        bounds = Rect.CREATOR.createFromParcel(data);
                    }
                    int value = this.setSurfaceBounds(callerToken, displayId, videoRegion, bounds);
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
                }
                case TRANSACTION_getSessionId: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformProvider");
                    IBinder callerToken = data.readStrongBinder();
                    int value = this.getSessionId(callerToken);
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
                }
                case TRANSACTION_injectEvent: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformProvider");
                    // A 0 flag leaves event null, so injectEvent must handle a null event.
                    InputEvent event = null;
                    if (data.readInt() != 0) {
                        event = InputEvent.CREATOR.createFromParcel(data);
                    }
                    int displayId = data.readInt();
                    int ret = this.injectEvent(event, displayId);
                    // writeNoException goes before the result, because the client reads the
                    // exception header first.
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
                }
                case TRANSACTION_getCount: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformProvider");
                    int ret = this.getCount();
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
                }
                case TRANSACTION_getLastError: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformProvider");
                    int value = this.getLastError();
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
                }
                case TRANSACTION_createSurface: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformProvider");
                    int width = data.readInt();
                    int height = data.readInt();
                    int density = data.readInt();
                    int options = data.readInt();
                    PlatformSurface value = this.createSurface(width, height, density, options);
                    reply.writeNoException();
                    // A null surface is sent as a null binder.
                    reply.writeStrongInterface(value);
                    return true;
                }
                case TRANSACTION_lookupDisplayId: {
                    data.enforceInterface("com.galsario.streamer.platform.IDefaultPlatformProvider");
                    String tag = data.readString();
                    int value = this.lookupDisplayId(tag);
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
                }
            }
            // Codes not listed here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Codes follow wire position, not declaration order. getServiceBinder is
     * FIRST_CALL_TRANSACTION and lookupDisplayId is +8. Renumbering breaks existing clients.
     */
    int TRANSACTION_getServiceBinder = (IBinder.FIRST_CALL_TRANSACTION);
    int TRANSACTION_attachSurface = (IBinder.FIRST_CALL_TRANSACTION + 1);
    int TRANSACTION_setSurfaceBounds = (IBinder.FIRST_CALL_TRANSACTION + 2);
    int TRANSACTION_getSessionId = (IBinder.FIRST_CALL_TRANSACTION + 3);
    int TRANSACTION_injectEvent = (IBinder.FIRST_CALL_TRANSACTION + 4);
    int TRANSACTION_getCount = (IBinder.FIRST_CALL_TRANSACTION + 5);
    int TRANSACTION_getLastError = (IBinder.FIRST_CALL_TRANSACTION + 6);
    int TRANSACTION_createSurface = (IBinder.FIRST_CALL_TRANSACTION + 7);
    int TRANSACTION_lookupDisplayId = (IBinder.FIRST_CALL_TRANSACTION + 8);
}
