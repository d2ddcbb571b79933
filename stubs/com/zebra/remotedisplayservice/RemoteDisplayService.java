/*
 * Stand-in for the device's remote-display service (com.zebra.remotedisplayservice): the service
 * side of RemoteDisplayHandler. A caller authenticates once the EMDK stand-in's AccessMgr allowed
 * its package for com.zebra.remotedisplayservice; enableRemoteDisplay records the state.
 */
package com.zebra.remotedisplayservice;

import android.content.Context;

import com.symbol.emdk.ProfileManager;

import display.RemoteDisplayHandler;

public class RemoteDisplayService extends RemoteDisplayHandler.Stub {
    private final Context context;
    private volatile boolean enabled;

    public RemoteDisplayService(Context context) {
        this.context = context;
    }

    @Override
    public boolean authenticate() {
        return ProfileManager.isCallerAllowed(context, "com.zebra.remotedisplayservice");
    }

    @Override
    public void enableRemoteDisplay(boolean enable) {
        enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
