package com.galsario.streamer.addon.zebra;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Server side of the video source interface. Codes 1 to 4 map to start, stop, configure and
 * attachSurface, and each replies with one int.
 */
public interface IZebraVideoSource extends IInterface {
    abstract class Stub extends Binder implements IZebraVideoSource {
        public Stub() {
            this.attachInterface(this, "com.galsario.streamer.addon.zebra.IZebraVideoSource");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int _result;
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraVideoSource");
                        _result = this.start();
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    }
                    case 2: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraVideoSource");
                        _result = this.stop();
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    }
                    case 3: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraVideoSource");
                        // Width is read before height, so the caller must write them in that
                        // order.
                        int _arg0 = data.readInt();
                        int _arg1 = data.readInt();
                        _result = this.configure(_arg0, _arg1);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    }
                    case 4: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraVideoSource");
                        Surface _arg2;
                        // A leading int marks whether a Surface follows; 0 passes null to
                        // attachSurface.
                        if (data.readInt() != 0) {
                            _arg2 = Surface.CREATOR.createFromParcel(data);
                        } else {
                            _arg2 = null;
                        }
                        _result = this.attachSurface(_arg2);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    }
                    default: {
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            }

            // INTERFACE_TRANSACTION is answered with the descriptor string only.
            reply.writeString("com.galsario.streamer.addon.zebra.IZebraVideoSource");
            return true;
        }
    }

    int start();

    int stop();

    int configure(int width, int height);

    int attachSurface(Surface surface);
}
