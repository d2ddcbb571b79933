package com.galsario.streamer.addon.zebra;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen capture for the client: start asks the user through RequestActivity, the accepted result
 * opens the MediaProjection, and a virtual display of the configured size renders to the attached
 * surface until stop.
 */
public class ForegroundController extends IZebraVideoSource.Stub {
    private static final Logger log = LoggerFactory.getLogger("ST-AddOn");

    public interface ForegroundCallback {
        void onStopRequested();
    }

    private final Context context;
    private final ForegroundCallback callback;
    private MediaProjection projection;
    private VirtualDisplay display;
    private Surface surface;
    private int width;
    private int height;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            log.debug("projection stopped");
            stop();
        }
    };

    public ForegroundController(Context context, ForegroundCallback callback) {
        this.context = context;
        this.callback = callback;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.width = metrics.widthPixels;
        this.height = metrics.heightPixels;
    }

    @Override
    public int start() {
        log.debug("");
        context.startActivity(new Intent(context, RequestActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return 0;
    }

    public synchronized void onActivityResult(int resultCode, Intent data) {
        MediaProjectionManager mpm = (MediaProjectionManager)
                context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = mpm.getMediaProjection(resultCode, data);
        log.debug("resultCode:{} projection:{}", resultCode, projection);
        if (projection == null) return;
        projection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
        if (surface != null) createDisplay();
    }

    private void createDisplay() {
        display = projection.createVirtualDisplay("ST-AddOn", width, height,
                context.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    @Override
    public synchronized int stop() {
        log.debug("");
        if (display != null) {
            display.release();
            display = null;
        }
        MediaProjection current = projection;
        projection = null;
        if (current != null) {
            current.unregisterCallback(projectionCallback);
            current.stop();
        }
        callback.onStopRequested();
        return 0;
    }

    @Override
    public synchronized int configure(int width, int height) {
        log.debug("width:{} height:{}", width, height);
        if (width <= 0 || height <= 0) return -2;
        this.width = width;
        this.height = height;
        if (display != null) {
            display.resize(width, height, context.getResources().getDisplayMetrics().densityDpi);
        }
        return 0;
    }

    @Override
    public synchronized int attachSurface(Surface surface) {
        log.debug("surface:{}", surface);
        this.surface = surface;
        if (projection == null) return 0;
        if (display == null) {
            if (surface != null) createDisplay();
        } else {
            display.setSurface(surface);
        }
        return 0;
    }
}
