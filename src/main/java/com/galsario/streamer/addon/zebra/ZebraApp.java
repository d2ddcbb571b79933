package com.galsario.streamer.addon.zebra;

import android.app.Application;
import android.content.Context;

import java.io.File;

import app.logging.LogFileConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZebraApp extends Application
{
    private final static Logger logger = LoggerFactory.getLogger("ST-AddOn");

    private LogFileConfigurator logConfigurator;

    public File getStorageDir()
    {
        return logConfigurator.getLogDir();
    }

    /**
     * Logging is set up here, before onCreate, so early log calls already go to file;
     * getStorageDir depends on this having run.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        logConfigurator = new LogFileConfigurator(this);
        logConfigurator.configureFileLogging();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        logger.trace("");
    }
}
