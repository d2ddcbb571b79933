package zebra.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.model.ParcelableSettings;

import java.util.List;

public interface SystemInfo extends IInterface {

  abstract class SystemInfoStub extends Binder implements SystemInfo {
    private static final String DESCRIPTOR = "com.galsario.streamer.addon.zebra.ISystemInfo";

    private static final int TRANSACTION_getBuildSerial = 1;
    private static final int TRANSACTION_getImei = 2;
    private static final int TRANSACTION_getConnectedDevices = 3;

    public SystemInfoStub() {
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
        case TRANSACTION_getBuildSerial: {
          data.enforceInterface(DESCRIPTOR);
          String serial = this.getBuildSerial();
          reply.writeNoException();
          reply.writeString(serial);
          return true;
        }
        case TRANSACTION_getImei: {
          data.enforceInterface(DESCRIPTOR);
          String imei = this.getImei();
          reply.writeNoException();
          reply.writeString(imei);
          return true;
        }
        case TRANSACTION_getConnectedDevices: {
          data.enforceInterface(DESCRIPTOR);
          List<ParcelableSettings> settingsList = this.getConnectedDevices();
          reply.writeNoException();
          reply.writeTypedList(settingsList);
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }
  }

  String getBuildSerial();

  String getImei();

  List<ParcelableSettings> getConnectedDevices();
}
