package com.galsario.streamer.addon.zebra;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for progress and event reports. Only the proxy is here, so calls from this side
 * go out to the remote callback.
 */
public interface AddonCallback extends IInterface {
    abstract class Stub extends Binder implements AddonCallback {
        /**
         * A null binder gives null. A local object of this type is returned as is, and anything
         * else is wrapped in a Proxy.
         */
        public static AddonCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iInterface = obj.queryLocalInterface("com.galsario.streamer.addon.zebra.IAddonCallback");
                return iInterface instanceof AddonCallback ? (AddonCallback) iInterface : new Proxy(obj);
            }
        }

        public static AddonCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements AddonCallback {
            public static AddonCallback sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void reportProgress(int state, int error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galsario.streamer.addon.zebra.IAddonCallback");
                    _data.writeInt(state);
                    _data.writeInt(error);
                    // false means the remote side did not handle the code. A set default
                    // implementation then takes the call, and the reply is not read.
                    if (!this.mRemote.transact(1, _data, _reply, 0)) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().reportProgress(state, error);
                            return;
                        }
                    }
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reportEvent(String packageName, String permission, int action) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.galsario.streamer.addon.zebra.IAddonCallback");
                    _data.writeString(packageName);
                    _data.writeString(permission);
                    _data.writeInt(action);
                    if (!this.mRemote.transact(2, _data, _reply, 0)) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().reportEvent(packageName, permission, action);
                            return;
                        }
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    void reportProgress(int state, int error) throws RemoteException;

    void reportEvent(String packageName, String permission, int action) throws RemoteException;
}
