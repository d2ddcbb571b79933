package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.IBinder;
import android.os.Looper;

import com.galsario.streamer.addon.zebra.IZebraAddon;
import com.galsario.streamer.addon.zebra.ZebraService;
import com.zebra.eventinjectionservice.EventInjectionService;
import com.zebra.oeminfo.OemInfoProvider;
import com.zebra.remotedisplayservice.RemoteDisplayService;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part under Robolectric: installs the app's signing certificate, registers the
 * device's stand-ins (event-injection and remote-display services, the oem_info provider), creates
 * ZebraService and binds it as the streaming app does, and makes client calls from a binder thread
 * while the main looper runs.
 */
public class DeviceHost {
    public static final Signature APP_CERTIFICATE = new Signature("a11ce0de".getBytes());

    public final Application app = RuntimeEnvironment.getApplication();
    public final EventInjectionService injection = new EventInjectionService(app);
    public final RemoteDisplayService display = new RemoteDisplayService(app);
    public ZebraService service;
    public IZebraAddon addon;
    public IBinder platform;
    private final ExecutorService binderThread = Executors.newSingleThreadExecutor();

    public DeviceHost() {
        install(app.getPackageName(), APP_CERTIFICATE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                ZebraService.DEFAULT_SOURCE_EVENT_INJECTION.createIntent(),
                new ComponentName("com.zebra.eventinjectionservice", EventInjectionService.class.getName()), injection);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                ZebraService.DEFAULT_SOURCE_REMOTE_DISPLAY.createIntent(),
                new ComponentName("com.zebra.eventinjectionservice", RemoteDisplayService.class.getName()), display);
        Robolectric.setupContentProvider(OemInfoProvider.class, "oem_info");
    }

    /** Installs a package signed with the certificate, or signs the installed one with it. */
    public PackageInfo install(String packageName, Signature certificate) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
        if (info == null) {
            info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
            info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
        }
        info.signatures = new Signature[]{certificate};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(info.signatures);
        return info;
    }

    /** Creates ZebraService and binds both actions, as the streaming app does. */
    public DeviceHost create() {
        service = Robolectric.buildService(ZebraService.class).create().get();
        addon = (IZebraAddon) service.onBind(ZebraService.zebraBindIntent);
        platform = service.onBind(ZebraService.platformBindIntent);
        return this;
    }

    /** Creates and binds ZebraService and runs the main looper until EMDK has opened. */
    public DeviceHost start() {
        create().awaitEmdk();
        return this;
    }

    /** Runs the main looper until EMDK has opened, shown by the reboot capability. */
    public boolean awaitEmdk() {
        return idleUntil(() -> addon.getStringList().contains("com.galsario.cap.reboot"));
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            sleep();
        }
        return false;
    }

    /** A client call from a binder thread, answered while the main looper runs. */
    public <T> T call(Callable<T> call) throws Exception {
        Future<T> result = binderThread.submit(call);
        idleUntil(result::isDone);
        return result.get(1, TimeUnit.SECONDS);
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
