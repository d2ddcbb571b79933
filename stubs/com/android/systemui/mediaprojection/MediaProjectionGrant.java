/*
 * Stand-in for the system's media-projection grant: the IMediaProjection token that the screen
 * capture consent dialog puts into its result Intent, which Robolectric does not provide. It
 * tracks start and stop and tells the projection's callback when it stops.
 */
package com.android.systemui.mediaprojection;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

public class MediaProjectionGrant extends IMediaProjection.Stub {
    private IMediaProjectionCallback callback;
    private boolean started;
    private boolean stopped;
    private ActivityOptions.LaunchCookie launchCookie;
    private int taskId = -1;

    /** The result Intent of an accepted consent dialog, carrying a new grant. */
    public static Intent newResultIntent() {
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new MediaProjectionGrant());
        return data;
    }

    @Override
    public synchronized void start(IMediaProjectionCallback callback) {
        this.callback = callback;
        started = true;
    }

    @Override
    public void stop() throws RemoteException {
        IMediaProjectionCallback current;
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            current = callback;
        }
        if (current != null) current.onStop();
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        // Flags pass through unchanged in this stub, whereas the system's projection adjusts the
        // virtual display flags for its projection type.
        return flags;
    }

    @Override
    public synchronized void registerCallback(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void unregisterCallback(IMediaProjectionCallback callback) {
        if (this.callback == callback) this.callback = null;
    }

    @Override
    public synchronized ActivityOptions.LaunchCookie getLaunchCookie() {
        return launchCookie;
    }

    @Override
    public synchronized int getTaskId() {
        return taskId;
    }

    @Override
    public synchronized void setLaunchCookie(ActivityOptions.LaunchCookie launchCookie) {
        this.launchCookie = launchCookie;
    }

    @Override
    public synchronized void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public synchronized boolean isValid() {
        return started && !stopped;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
