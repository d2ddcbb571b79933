package com.galsario.streamer.addon.zebra;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import zebra.ipc.RemoteFile;
import zebra.ipc.SystemInfo;
import zebra.ipc.SystemManager;

/**
 * Server side of the add-on interface. Codes 1 to 9 follow the method order below and must match
 * the caller's proxy.
 */
public interface IZebraAddon extends IInterface {
    abstract class Stub extends Binder implements IZebraAddon {
        public Stub() {
            this.attachInterface(this, "com.galsario.streamer.addon.zebra.IZebraAddon");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered with the descriptor string; every other code
            // checks the token first.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case 1: {
                        // enforceInterface throws SecurityException when the caller wrote a
                        // different descriptor.
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraAddon");
                        String _result = this.getName();
                        // The exception header goes before the result, matching the caller's read
                        // order: readException, then the value.
                        reply.writeNoException();
                        reply.writeString(_result);
                        return true;
                    }
                    case 2: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraAddon");
                        List<String> _result1 = this.getStringList();
                        reply.writeNoException();
                        reply.writeStringList(_result1);
                        return true;
                    }
                    case 3: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraAddon");
                        IZebraVideoSource _result2 = this.getVideoSource();
                        reply.writeNoException();
                        // A null interface result is sent as a null binder.
                        reply.writeStrongBinder(_result2 != null ? _result2.asBinder() : null);
                        return true;
                    }
                    case 4: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraAddon");
                        SystemManager _result3 = this.getDisplaySink();
                        reply.writeNoException();
                        reply.writeStrongBinder(_result3 != null ? _result3.asBinder() : null);
                        return true;
                    }
                    case 5: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraAddon");
                        SystemInfo _result4 = this.getInputSource();
                        reply.writeNoException();
                        reply.writeStrongBinder(_result4 != null ? _result4.asBinder() : null);
                        return true;
                    }
                    case 6: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraAddon");
                        // The callback arrives as a binder and is wrapped by
                        // AddonCallback.Stub.asInterface, which returns null for a null binder.
                        AddonCallback _arg0 = com.galsario.streamer.addon.zebra.AddonCallback.Stub.asInterface(data.readStrongBinder());
                        this.registerCallback(_arg0);
                        reply.writeNoException();
                        return true;
                    }
                    case 7: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraAddon");
                        AddonCallback _arg0 = com.galsario.streamer.addon.zebra.AddonCallback.Stub.asInterface(data.readStrongBinder());
                        this.unregisterCallback(_arg0);
                        reply.writeNoException();
                        return true;
                    }
                    case 8: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraAddon");
                        RemoteFile _result5 = this.getAuthInfo();
                        reply.writeNoException();
                        reply.writeStrongBinder(_result5 != null ? _result5.asBinder() : null);
                        return true;
                    }
                    case 9: {
                        data.enforceInterface("com.galsario.streamer.addon.zebra.IZebraAddon");
                        Intent _result6 = this.getLaunchIntent();
                        reply.writeNoException();
                        if (_result6 != null) {
                            // A leading 1 or 0 marks whether an Intent follows, so a null result
                            // can be sent.
                            reply.writeInt(1);
                            _result6.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                    // Unknown codes go to Binder.onTransact, which handles the framework's own
                    // codes and returns false otherwise.
                    default: {
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            }

            reply.writeString("com.galsario.streamer.addon.zebra.IZebraAddon");
            return true;
        }
    }

    String getName();

    List<String> getStringList();

    IZebraVideoSource getVideoSource();

    SystemManager getDisplaySink();

    SystemInfo getInputSource();

    void registerCallback(AddonCallback cb);

    void unregisterCallback(AddonCallback cb);

    RemoteFile getAuthInfo();

    Intent getLaunchIntent();
}
