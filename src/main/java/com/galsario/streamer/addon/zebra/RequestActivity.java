package com.galsario.streamer.addon.zebra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the user for screen capture permission, passes an accepted result to the static listener,
 * then closes its own task.
 */
public class RequestActivity extends Activity
{
    public interface ResultListener
    {
        void onResult(int resultCode, Intent resultData);
    }

    private final static Logger logger = LoggerFactory.getLogger("ST-AddOn");

    /**
     * Static, so the service can set it and whichever instance receives the result reads it.
     */
    private static ResultListener resultListener;

    public static void setResultListener(ResultListener listener)
    {
        resultListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        logger.debug("requestCode:{} resultCode:{} resultData:{}",
                requestCode, resultCode, resultData);

        // Only an accepted result reaches a set listener; a cancel just closes the activity.
        if (resultCode == RESULT_OK && resultListener != null) {
            resultListener.onResult(resultCode, resultData);
        }

        // Also removes the task, so no empty entry stays in recents after the dialog.
        finishAndRemoveTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger.debug("");

        MediaProjectionManager mpm = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        Intent intent = mpm.createScreenCaptureIntent();
        logger.debug("Request MediaProjection <intent:{}>", intent);

        startActivityForResult(intent, 0);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        logger.trace("");
    }
}
