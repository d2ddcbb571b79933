package app.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import zebra.ipc.SignatureUtils;

/**
 * Accepts a binder caller only when a package of its uid is signed with one of the certificates
 * of the package named to the builder.
 */
public class SignatureVerifier {
    private final Context context;
    private final List<Signature> trusted;

    private SignatureVerifier(Context context, List<Signature> trusted) {
        this.context = context;
        this.trusted = trusted;
    }

    public void verifyCaller() {
        final int uid = Binder.getCallingUid();
        final String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages != null) {
            for (String packageName : packages) {
                try {
                    for (Signature signature : SignatureUtils.getSignatures(context, packageName)) {
                        if (trusted.contains(signature)) return;
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        throw new SecurityException("Caller uid " + uid + " is not signed with a trusted certificate");
    }

    public static class Builder {
        private final Context context;
        private String packageName;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public SignatureVerifier build() throws CertificateException {
            try {
                Signature[] signatures = SignatureUtils.getSignatures(context, packageName);
                if (signatures == null || signatures.length == 0) {
                    throw new CertificateException("No signing certificate for " + packageName);
                }
                return new SignatureVerifier(context, Arrays.asList(signatures));
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                throw new CertificateException("Cannot read the signing certificates of " + packageName, e);
            }
        }
    }
}
