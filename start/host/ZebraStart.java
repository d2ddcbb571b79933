/*
 * Runs the add-on the way a device host would and prints what a client sees: its name and
 * capabilities, the platform binder's state and capability, and each log file with its line count.
 */
package host;

import com.galsario.streamer.addon.zebra.ZebraApp;

import app.platform.ipc.PlatformHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the add-on service under Robolectric as Android would, with the device's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ZebraStart {
    @Test
    public void start() throws Exception {
        DeviceHost host = new DeviceHost().start();
        PlatformHost platform = (PlatformHost) host.platform;
        // Waits up to five seconds for platform state 1; the outcome is not checked, so the
        // printout runs even if that state never comes.
        host.idleUntil(() -> platform.getState() == 1);
        System.out.println("name: " + host.addon.getName());
        System.out.println("capabilities: " + host.addon.getStringList());
        System.out.println("platform state: " + platform.getState() + " capability: " + platform.getCapability());
        for (File log : ((ZebraApp) host.app).getStorageDir().listFiles()) {
            System.out.println("log: " + log + " (" + Files.readAllLines(log.toPath()).size() + " lines)");
        }
    }
}
