package zebra.ipc;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteFile extends IInterface {

  abstract class RemoteFileStub extends Binder implements RemoteFile {
    private static final String DESCRIPTOR = "com.galsario.streamer.addon.zebra.IRemoteFile";

    private static final int TRANSACTION_queryFileInfo = 1;
    private static final int TRANSACTION_copyUriToFile = 2;
    private static final int TRANSACTION_copyFile = 3;
    private static final int TRANSACTION_pullUriToFile = 4;

    public RemoteFileStub() {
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
        case TRANSACTION_queryFileInfo: {
          data.enforceInterface(DESCRIPTOR);
          String fileName = data.readString();
          String key = data.readString();
          String info = this.queryFileInfo(fileName, key);
          reply.writeNoException();
          reply.writeString(info);
          return true;
        }
        case TRANSACTION_copyFile: {
          data.enforceInterface(DESCRIPTOR);
          String srcPath = data.readString();
          String destPath = data.readString();
          int ret = this.copyFile(srcPath, destPath);
          reply.writeNoException();
          reply.writeInt(ret);
          return true;
        }
        case TRANSACTION_copyUriToFile: {
          data.enforceInterface(DESCRIPTOR);
          String uri = data.readString();
          String destPath = data.readString();
          boolean overwrite = data.readInt() != 0;
          int ret = this.copyUriToFile(uri, destPath, overwrite);
          reply.writeNoException();
          reply.writeInt(ret);
          return true;
        }
        case TRANSACTION_pullUriToFile: {
          data.enforceInterface(DESCRIPTOR);
          Uri uri;
          if (data.readInt() != 0) {
            uri = Uri.CREATOR.createFromParcel(data);
          } else {
            uri = null;
          }
          String destPath = data.readString();
          int ret = this.pullUriToFile(uri, destPath);
          reply.writeNoException();
          reply.writeInt(ret);
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }
  }

  String queryFileInfo(String fileName, String key) throws RemoteException;

  int copyFile(String srcPath, String destPath);

  int copyUriToFile(String uri, String destPath, boolean overwrite);

  int pullUriToFile(Uri uri, String destPath);
}
