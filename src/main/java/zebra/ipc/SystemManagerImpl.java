package zebra.ipc;

import android.content.pm.Signature;
import android.net.Uri;
import android.os.RemoteException;
import android.view.InputEvent;

import com.galsario.streamer.addon.zebra.ZebraManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.input.InputHandler;

public class SystemManagerImpl extends SystemManager.SystemManagerStub {
  private static final Logger logger = LoggerFactory.getLogger("ST-AddOn");

  private ZebraManager engine;
  private InputHandler inputHandler;


  @Override
  public int setPackagePermission(String pkgName, Signature[] signatures, String permission, int grant) {
    logger.trace("packageName:{} permission:{} action:{} signatureHex:<{}>", pkgName, permission, grant, signatures);
    int ret = -2;
    if (engine != null) {
      ret = engine.grantPermission(pkgName, signatures, permission, grant);
    }
    return ret;
  }

  @Override
  public int installApk(String apkPathName, boolean isReplaceMode) {
    logger.trace("apkFilePath:{} flag:{}", apkPathName, isReplaceMode);
    int ret = -2;
    if (engine != null) {
      if (isReplaceMode) {
        ret = engine.upgradeApp(apkPathName);
      } else {
        ret = engine.installApp(apkPathName);
      }
    }
    return ret;
  }

  public void setInputHandler(InputHandler inputHandler) {
    this.inputHandler = inputHandler;
  }

  public void setEngine(ZebraManager engine) {
    this.engine = engine;
  }

  @Override
  public int injectInputEvent(InputEvent event, int processMode) throws RemoteException {
    int ret = -2;

    if (null!=inputHandler && inputHandler.handleInputEvent(event, processMode)) {
      ret = 0;
    }
    return ret;
  }

  @Override
  public int processUri(Uri uri) {
    logger.trace("uri:{}", uri);
    int ret = -2;
    if (engine != null) {
      ret = engine.upgradeFromUri(uri);
    }
    return ret;
  }

  @Override
  public int removePackage(String pkgName) {
    logger.trace("packageName:{}", pkgName);
    int ret = -2;
    if (engine != null) {
      ret = engine.uninstallApp(pkgName);
    }
    return ret;
  }

  @Override
  public int getSystemState(String options) {
    if (engine != null) {
      return engine.reboot();
    }
    return -2;
  }
}
