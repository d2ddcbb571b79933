package com.galsario.streamer.addon.zebra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import app.service.PlatformHostService;
import app.input.InputHandler;
import display.RemoteDisplayHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the remote input injection and remote display services, authenticates each, and hands them
 * to the session and add-on binders. The bind action decides which binder a client gets.
 */
public class ZebraService extends Service
{
    private final static Logger logger = LoggerFactory.getLogger("ST-AddOn");

    public interface IntentSource
    {
        public Intent createIntent();
    }

    public final static Intent platformBindIntent = new Intent()
            .setAction("com.galsario.streamer.platform.v2.BIND")
            .setPackage("com.galsario.streamer.addon.zebra");

    public final static Intent zebraBindIntent = new Intent()
            .setAction("com.galsario.streamer.zebra.BIND")
            .setPackage("com.galsario.streamer.addon.zebra");

    public final static IntentSource DEFAULT_SOURCE_EVENT_INJECTION = new IntentSource() {
        @Override
        public Intent createIntent()
        {
            return new Intent()
                    .setAction("com.zebra.eventinjectionservice.IEventInjectionService")
                    .setPackage("com.zebra.eventinjectionservice");
        }
    };

    public final static IntentSource DEFAULT_SOURCE_REMOTE_DISPLAY = new IntentSource() {
        @Override
        public Intent createIntent()
        {
            return new Intent().setClassName(
                    "com.zebra.eventinjectionservice",
                    "com.zebra.remotedisplayservice.RemoteDisplayService");
        }
    };

    /**
     * Static sources let the bind intents be replaced; onCreate logs any non-default source as an
     * override.
     */
    private static IntentSource source_IEventInjectionService = DEFAULT_SOURCE_EVENT_INJECTION;

    private static IntentSource source_IRemoteDisplayService = DEFAULT_SOURCE_REMOTE_DISPLAY;

    private final LocalBinder localBinder = new LocalBinder();

    private InputHandler zebraInjection;

    private RemoteDisplayHandler zebraDisplay;

    /**
     * Auth flags are cleared when their service disconnects; while set, later connect or ready
     * events skip authentication.
     */
    private boolean injectionAuthed;

    private boolean displayAuthed;

    /**
     * Checked in onDestroy so unbindService is only called for connections whose bindService
     * returned true.
     */
    private boolean injectionBound;

    private boolean displayBound;

    private PlatformHostService sessionBinder;

    private AddOnBinder addOnBinder;

    public class LocalBinder extends Binder {}

    private final ServiceConnection injectionConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            logger.debug("name:{}", name);
            // Authentication runs here and again on the engine's ready event; it returns early
            // while the interface is null or already authed.
            zebraInjection = InputHandler.Stub.asInterface(service);
            authenticateInjection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            logger.debug("name:{}", name);
            zebraInjection = null;
            injectionAuthed = false;
            // Both binders get a null handler with enabled set to false.
            sessionBinder.setHandler(null, false);
            addOnBinder.setInjectEventEnabled(null, false);
        }
    };

    private final ServiceConnection displayConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            logger.debug("name:{}", name);
            zebraDisplay = RemoteDisplayHandler.Stub.asInterface(service);
            authenticateDisplay();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            logger.debug("name:{}", name);
            zebraDisplay = null;
            displayAuthed = false;
            addOnBinder.setVideoEnabled(false);
        }
    };

    private final ZebraManager.FeatureListener engineListener = new ZebraManager.FeatureListener() {
        @Override
        public void onFeatureReady(ZebraManager.FeatureType featureType)
        {
            // Other feature types are ignored.
            if (featureType == ZebraManager.FeatureType.EVENT_INJECTION) {
                authenticateInjection();
            } else if (featureType == ZebraManager.FeatureType.REMOTE_DISPLAY) {
                authenticateDisplay();
            }
        }
    };

    private final RequestActivity.ResultListener resultCallback = new RequestActivity.ResultListener() {
        @Override
        public void onResult(int resultCode, Intent data)
        {
            // The service enters foreground before the engine gets the projection result, since
            // recent Android releases need a running foreground service to use media projection.
            showForegroundNotice();
            addOnBinder.handleActivityResult(resultCode, data);
        }
    };

    private final ForegroundController.ForegroundCallback foregroundCallback = new ForegroundController.ForegroundCallback() {
        @Override
        public void onStopRequested()
        {
            // Passing true also removes the notice posted by showForegroundNotice.
            stopForeground(true);
        }
    };

    /**
     * Static, so another engine factory can be supplied; with null, AddOnBinder receives a null
     * engine and no listener is added.
     */
    private static EngineFactory engineFactory = new DefaultEngineFactory();

    interface EngineFactory
    {
        ZebraManager createEngine(Context context);
    }

    static class DefaultEngineFactory implements EngineFactory
    {
        @Override
        public ZebraManager createEngine(Context context)
        {
            return new ZebraManager(context);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        logger.debug("intent:{}", intent);
        // The streamer bind also starts the engine, the platform bind gets the session binder, and
        // any other action, including null, gets the empty local binder.
        if (zebraBindIntent.getAction().equals(intent.getAction())) {
            addOnBinder.start();
            return addOnBinder;
        } else if (platformBindIntent.getAction().equals(intent.getAction())) {
            return sessionBinder;
        }
        return localBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        logger.trace("");

        // Both binders must exist before bindService, because the connection callbacks call into
        // them.
        sessionBinder = new PlatformHostService(getApplicationContext());

        ZebraManager engine = null;
        if (engineFactory != null) {
            engine = engineFactory.createEngine(getApplicationContext());
            engine.addListener(engineListener);
        }

        addOnBinder = new AddOnBinder(
                getApplicationContext(),
                engine,
                foregroundCallback);

        Intent intent = source_IEventInjectionService.createIntent();
        if (source_IEventInjectionService != DEFAULT_SOURCE_EVENT_INJECTION) {
            logger.warn("Override IEventInjectionService by {}", intent);
        }

        logger.debug("Bind EventInjectionService by {}", intent);

        // BIND_AUTO_CREATE starts the remote service if it is not running. A failed bind is only
        // logged, and the service runs on without that part.
        if (bindService(intent, injectionConnection, Context.BIND_AUTO_CREATE)) {
            injectionBound = true;
        } else {
            logger.warn("Failed to bind EventInjectionService by {}", intent);
        }

        intent = source_IRemoteDisplayService.createIntent();
        if (source_IRemoteDisplayService != DEFAULT_SOURCE_REMOTE_DISPLAY) {
            logger.warn("Override IRemoteDisplayService by {}", intent);
        }

        logger.debug("Bind RemoteDisplayService by {}", intent);

        if (bindService(intent, displayConnection, Context.BIND_AUTO_CREATE)) {
            displayBound = true;
        } else {
            logger.warn("Failed to bind RemoteDisplayService by {}", intent);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        logger.trace("");

        if (injectionBound) {
            logger.debug("Unbind EventInjectionService");
            // unbindService throws IllegalArgumentException for a connection it does not know;
            // this is logged and teardown goes on.
            try {
                unbindService(injectionConnection);
                injectionBound = false;
            } catch (IllegalArgumentException e) {
                logger.warn("Failed to unbind EventInjectionService\n", e);
            }
        }

        if (displayBound) {
            logger.debug("Unbind RemoteDisplayService");
            try {
                unbindService(displayConnection);
                displayBound = false;
            } catch (IllegalArgumentException e) {
                logger.warn("Failed to unbind RemoteDisplayService\n", e);
            }
        }

        // The engine stops last, after both remote services are released.
        addOnBinder.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent is not used.
        return START_STICKY;
    }

    /**
     * Past the guards, the result is always pushed to both binders, true or false. After a
     * RemoteException the flag keeps its earlier false value.
     */
    private void authenticateInjection()
    {
        logger.debug("auth:{} mZebraInjection:{}",
                injectionAuthed, zebraInjection);

        if (injectionAuthed)
            return;
        if (zebraInjection == null)
            return;

        try {
            injectionAuthed = zebraInjection.authenticate();
        } catch (RemoteException e) {
            logger.warn("Failed to authenticate\n", e);
        }

        logger.info("EventInjectionService auth:{}", injectionAuthed);

        sessionBinder.setHandler(zebraInjection, injectionAuthed);
        addOnBinder.setInjectEventEnabled(zebraInjection, injectionAuthed);
    }

    /**
     * On success, turns video on, enables remote display, then registers the capture result
     * listener, in that order. On failure nothing is enabled.
     */
    private void authenticateDisplay()
    {
        logger.debug("auth:{} mZebraDisplay:{}",
                displayAuthed, zebraDisplay);

        if (displayAuthed)
            return;
        if (zebraDisplay == null)
            return;

        try {
            displayAuthed = zebraDisplay.authenticate();
            if (displayAuthed) {
                addOnBinder.setVideoEnabled(true);
                zebraDisplay.enableRemoteDisplay(true);
                RequestActivity.setResultListener(resultCallback);
            }
        } catch (RemoteException e) {
            logger.warn("Failed to authenticate\n", e);
        }

        logger.info("RemoteDisplayService auth:{}", displayAuthed);
    }

    @SuppressWarnings("deprecation")
    private void showForegroundNotice()
    {
        Intent notificationIntent = new Intent(this, ZebraService.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Channels exist only from Android O. The same id "CH1" is passed to the builder below,
        // and creating an existing channel again has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "CH1",
                    getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_LOW);

            try {
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            } catch (NullPointerException e) {
                logger.warn("Failed to create notification channel\n", e);
            }
        }

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "CH1")
                : new Notification.Builder(this);
        Notification notification = builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notify_content))
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setWhen(0L)
                .setSmallIcon(R.drawable.ic_notify)
                .build();

        // The id stays 100, so repeated calls update the same notice instead of adding one.
        startForeground(100, notification);
    }
}
