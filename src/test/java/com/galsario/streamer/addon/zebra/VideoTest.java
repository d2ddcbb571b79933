/*
 * Drives screen capture through the add-on's video source under Robolectric: setUp starts the host
 * and waits for the video capability, then each test makes its client calls on the host's binder
 * thread and plays the consent dialog through RequestActivity. The consent helper checks that
 * start launches RequestActivity as a new task, answers the dialog that activity opens for result,
 * and expects the activity to finish either way. Outcomes are read from the shadowed service's
 * foreground notification, from the non-default display that capture adds, and from the grant's
 * stopped flag; one test instead drops and restores the remote-display service connection.
 */
package com.galsario.streamer.addon.zebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.view.Display;
import android.view.Surface;

import com.android.systemui.mediaprojection.MediaProjectionGrant;

import host.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** Screen video through the bound add-on. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private DeviceHost host;
    private IZebraVideoSource video;

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        host = new DeviceHost().start();
        // start() waited only for the reboot capability, so this waits again, up to five seconds,
        // for the video one before fetching the source.
        assertTrue(host.idleUntil(() -> host.addon.getStringList().contains("com.galsario.cap.video")));
        video = host.addon.getVideoSource();
    }

    /** Starts capture, lets the user answer the consent dialog, and returns the activity. */
    private Activity consent(int resultCode, Intent data) throws Exception {
        // host.call runs start on the binder thread while the main looper idles; start, configure,
        // attachSurface and stop are each expected to return 0.
        assertEquals(0, (int) host.call(video::start));
        Intent request = shadowOf(host.app).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
        // The activity is started from the application context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity activity = Robolectric.buildActivity(RequestActivity.class, request).setup().get();
        // RequestActivity is expected to open the consent dialog for result during setup; its
        // result is then fed back as if the user had answered.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(dialog.intent, resultCode, data);
        // The condition is already true, so this idles the main looper exactly once, letting work
        // posted while handling the result run before the finish check.
        host.idleUntil(() -> true);
        assertTrue(activity.isFinishing());
        return activity;
    }

    /**
     * The capture's virtual display is the only non-default one expected, so the first display
     * that is not DEFAULT_DISPLAY is taken; null means no capture display exists.
     */
    private Display captureDisplay() {
        for (Display display : ((DisplayManager) host.app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) return display;
        }
        return null;
    }

    @Test
    public void acceptedConsentCapturesTheConfiguredSizeUntilStop() throws Exception {
        Surface surface = new Surface(new SurfaceTexture(false));
        // The 640 by 480 set here must reappear as the virtual display's width and height once
        // consent is given.
        assertEquals(0, (int) host.call(() -> video.configure(640, 480)));
        assertEquals(0, (int) host.call(() -> video.attachSurface(surface)));
        // The Intent is kept so that, after stop, the test can take the grant back out of
        // EXTRA_MEDIA_PROJECTION and check it was stopped.
        Intent grant = MediaProjectionGrant.newResultIntent();
        consent(Activity.RESULT_OK, grant);

        Notification notice = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("CH1", notice.getChannelId());
        assertEquals(host.app.getString(R.string.app_name), shadowOf(notice).getContentTitle());
        assertEquals(host.app.getString(R.string.notify_content), shadowOf(notice).getContentText());
        assertEquals(R.drawable.ic_notify, notice.getSmallIcon().getResId());
        Display display = captureDisplay();
        assertEquals(Display.STATE_ON, display.getState());
        assertEquals(640, display.getWidth());
        assertEquals(480, display.getHeight());

        // Stopping must remove the virtual display, end the foreground state and stop the
        // projection grant.
        assertEquals(0, (int) host.call(video::stop));
        assertNull(captureDisplay());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertTrue(((MediaProjectionGrant) grant.getIBinderExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION)).isStopped());
    }

    @Test
    public void videoReturnsWhenTheDisplayServiceReconnects() {
        // ZebraService binds the remote-display service second in onCreate.
        ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(1);
        ComponentName name = new ComponentName("com.zebra.eventinjectionservice", "RemoteDisplayService");
        // Called directly on the test thread, not through host.call, as the system would drop the
        // connection; the video capability must disappear at once.
        connection.onServiceDisconnected(name);
        assertFalse(host.addon.getStringList().contains("com.galsario.cap.video"));

        connection.onServiceConnected(name, host.display);
        assertTrue(host.addon.getStringList().contains("com.galsario.cap.video"));
    }

    @Test
    public void refusedConsentStartsNothing() throws Exception {
        // No configure call here; a cancelled result with no data must start neither the
        // foreground notification nor a capture display.
        assertEquals(0, (int) host.call(() -> video.attachSurface(new Surface(new SurfaceTexture(false)))));
        consent(Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(host.service).getLastForegroundNotification());
        assertNull(captureDisplay());
    }
}
