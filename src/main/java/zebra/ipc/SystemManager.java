package zebra.ipc;

import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;

public interface SystemManager extends IInterface {

  abstract class SystemManagerStub extends Binder implements SystemManager {
    private static final String DESCRIPTOR = "com.galsario.streamer.addon.zebra.ISystemManager";

    private static final int TRANSACTION_injectInputEvent = 1;
    private static final int TRANSACTION_getSystemState = 2;
    private static final int TRANSACTION_installApk = 3;
    private static final int TRANSACTION_removePackage = 4;
    private static final int TRANSACTION_setPackagePermission = 5;
    private static final int TRANSACTION_processUri = 6;

    public SystemManagerStub() {
      attachInterface(this, DESCRIPTOR);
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

        case TRANSACTION_injectInputEvent: {
          data.enforceInterface(DESCRIPTOR);
          InputEvent event;
          if (data.readInt() != 0) {
            event = InputEvent.CREATOR.createFromParcel(data);
          } else {
            event = null;
          }
          int mode = data.readInt();
          int ret = this.injectInputEvent(event, mode);
          reply.writeNoException();
          reply.writeInt(ret);
          return true;
        }

        case TRANSACTION_getSystemState: {
          data.enforceInterface(DESCRIPTOR);
          String options = data.readString();
          int res = this.getSystemState(options);
          reply.writeNoException();
          reply.writeInt(res);
          return true;
        }

        case TRANSACTION_installApk: {
          data.enforceInterface(DESCRIPTOR);
          String apkPath = data.readString();
          boolean replace = data.readInt() != 0;
          int errCode = this.installApk(apkPath, replace);
          reply.writeNoException();
          reply.writeInt(errCode);
          return true;
        }

        case TRANSACTION_removePackage: {
          data.enforceInterface(DESCRIPTOR);
          String packageName = data.readString();
          int ret = this.removePackage(packageName);
          reply.writeNoException();
          reply.writeInt(ret);
          return true;
        }
        case TRANSACTION_setPackagePermission: {
          data.enforceInterface(DESCRIPTOR);
          String packageName = data.readString();
          Signature[] signatures = data.createTypedArray(Signature.CREATOR);
          String permission = data.readString();
          int action = data.readInt();
          int ret = this.setPackagePermission(packageName, signatures, permission, action);
          reply.writeNoException();
          reply.writeInt(ret);
          return true;
        }
        case TRANSACTION_processUri: {
          data.enforceInterface(DESCRIPTOR);
          Uri uri;
          if (data.readInt() != 0) {
            uri = Uri.CREATOR.createFromParcel(data);
          } else {
            uri = null;
          }
          int ret = this.processUri(uri);
          reply.writeNoException();
          reply.writeInt(ret);
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }
  }

  int getSystemState(String options);

  int installApk(String apkPath, boolean replace);

  int removePackage(String packageName);

  int setPackagePermission(String packageName, Signature[] signatures, String permission, int action);

  int processUri(Uri uri);

  int injectInputEvent(InputEvent event, int mode) throws RemoteException;
}
