/*
 * Stand-in for the device's EMDK manager (com.symbol.emdk, the MX layer of a managed device),
 * which no package registry serves. Only the members this project calls.
 */
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class EMDKManager {
    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    public enum FEATURE_TYPE {
        PROFILE,
        VERSION,
    }

    private final ProfileManager profileManager;
    private final VersionManager versionManager = new VersionManager();
    private boolean released;

    private EMDKManager(Context context) {
        profileManager = new ProfileManager(context);
    }

    /** Answers SUCCESS, then opens the manager on the main thread, as the device does. */
    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        final EMDKManager manager = new EMDKManager(context.getApplicationContext());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(manager);
            }
        });
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, "");
    }

    public Object getInstance(FEATURE_TYPE type) {
        if (released) return null;
        return type == FEATURE_TYPE.PROFILE ? profileManager : versionManager;
    }

    public void release() {
        released = true;
    }
}
