package zebra.ipc;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.model.ParcelableSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfoImpl extends SystemInfo.SystemInfoStub {
  private static final Logger logger = LoggerFactory.getLogger("ST-AddOn");

  private Context context;
  private String serialUri = "content://oem_info/oem.zebra.secure/build_serial";
  private String imeiUri = "content://oem_info/wan/imei";

  public SystemInfoImpl(Context context) {
    this.context = context;
  }

  private String queryColumn(Uri uri, boolean isImei) {
    String val = null;
    Cursor cur = context.getContentResolver().query(uri, null, null, null, null);
    if ((cur == null) || (cur.getCount() < 1)) {
      /* the OEM info provider could not be read; access has to be assigned through MX */
      logger.warn("This app does not have access to call OEM service. Please assign access to {} through MX. ", uri);
    } else {
      while (cur.moveToNext()) {
        if (cur.getColumnCount() == 0) {
          logger.warn("{} does not exist on this device", uri);
          if (isImei) {
            logger.warn("Could not find IMEI.  Is device WAN capable?");
          }
        } else {
          int cnt = cur.getColumnCount();
          for (int i = 0; i < cnt; i++) {
            try {
              String name = cur.getColumnName(i);
              int col = cur.getColumnIndex(name);
              val = cur.getString(col);
              logger.debug("{}:{} ", name, val);
            } catch (Exception e) {
              logger.warn("Exception reading " +
                  "data for column " + cur.getColumnName(i));
            }
          }
        }
      }
    }
    if (cur != null) {
      cur.close();
    }
    return val;
  }

  @SuppressLint("MissingPermission")
  @Override
  public List<ParcelableSettings> getConnectedDevices() {
    List<ParcelableSettings> devices = new ArrayList<>();
    try {
      Set<BluetoothDevice> devSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
      for (BluetoothDevice dev : devSet) {
        Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
        isConnectedMethod.setAccessible(true);
        boolean isConnected = (Boolean) isConnectedMethod.invoke(dev);
        if (isConnected) {
          ParcelableSettings settings = new ParcelableSettings();
          settings.title = dev.getName();
          settings.level = dev.getType();
          settings.summary = dev.getAddress();
          settings.priority = dev.getBluetoothClass().getMajorDeviceClass();
          devices.add(settings);
        }
      }
    } catch (Exception e) {
      logger.error("GetBluetoothList error:{}", e.getMessage(), e);
    }
    return devices;
  }

  @Override
  public String getBuildSerial() {
    Uri uri = Uri.parse(serialUri);
    return queryColumn(uri, false);
  }

  @Override
  public String getImei() {
    Uri uri = Uri.parse(imeiUri);
    return queryColumn(uri, true);
  }
}
