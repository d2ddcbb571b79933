package zebra.ipc;

import android.net.Uri;
import android.os.RemoteException;

import java.io.File;

import com.galsario.streamer.addon.zebra.ZebraManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteFileImpl extends RemoteFile.RemoteFileStub {
  private static final Logger logger = LoggerFactory.getLogger("ST-AddOn");

  private ZebraManager engine;

  /* {<key>:<value>} */
  private String buildJson(String key, String value) throws JSONException {
    JSONObject object = new JSONObject();
    object.put(key, value);
    return object.toString();
  }

  @Override
  public String queryFileInfo(String path, String key) throws RemoteException {
    File file = new File(path);
    try {
      switch (key) {
        case "exists":
          return buildJson(key, String.valueOf(file.exists()));
        case "isDirectory":
          return buildJson(key, String.valueOf(file.isDirectory()));
      }
    } catch (JSONException e) {
      throw new RemoteException("Create <" + key + "> return value error");
    }
    return null;
  }

  public void setEngine(ZebraManager engine) {
    this.engine = engine;
  }

  @Override
  public int copyFile(String srcPath, String destPath) {
    int ret = -2;
    logger.debug("srcPath:{} destPath:{}", srcPath, destPath);
    if (engine != null) {
      ret = engine.copyFile(srcPath, destPath);
    }
    return ret;
  }

  @Override
  public int copyUriToFile(String uri, String destPath, boolean overwrite) {
    int ret = -2;
    logger.debug("uri:{} destPath:{} isOverwrite:{}", uri, destPath, overwrite);
    if (engine != null) {
      ret = engine.downloadFile(uri, destPath, overwrite);
    }
    return ret;
  }

  @Override
  public int pullUriToFile(Uri uri, String filePath) {
    int ret = -2;
    logger.debug("uri:{} destPath:{}", uri, filePath);
    if (engine != null) {
      ret = engine.importFromUri(uri, filePath);
    }
    return ret;
  }
}
