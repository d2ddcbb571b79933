package zebra.ipc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;

public class SignatureUtils {

  public static String getApkSignatureHash(Context context) throws NameNotFoundException {
    Signature[] signatures = getSignatures(context, context.getPackageName());
    return Base64.encodeToString(signatures[0].toByteArray(), Base64.NO_WRAP);
  }

  public static String encodeSignature(Signature[] signatures) {
    if (signatures == null || signatures.length == 0) {
      return null;
    }
    byte[] signature = signatures[0].toByteArray();
    return Base64.encodeToString(signature, Base64.NO_WRAP);
  }

  @SuppressWarnings("deprecation")
  public static Signature[] getSignatures(Context context, String packageName) throws NameNotFoundException {
    PackageManager pm = context.getPackageManager();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
      SigningInfo signingInfo = info.signingInfo;
      return signingInfo.getApkContentsSigners();
    }
    // GET_SIGNATURES and PackageInfo.signatures are deprecated from P on
    PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    return info.signatures;
  }
}
