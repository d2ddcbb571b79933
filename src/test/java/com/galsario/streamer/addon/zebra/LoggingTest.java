/*
 * Checks that creating the service leaves today's log file in the "log" folder under the app's
 * external files, holding the service's onCreate line in the expected layout.
 */
package com.galsario.streamer.addon.zebra;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application writes its log lines to a daily file in its pattern. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    @Test
    public void serviceLinesGoToTheDailyFileInThePattern() throws Exception {
        // create() builds and binds the service without waiting for EMDK, so only lines written by
        // then can be found.
        DeviceHost host = new DeviceHost().create();
        File dir = ((ZebraApp) host.app).getStorageDir();
        assertTrue(dir.equals(new File(host.app.getExternalFilesDir(null), "log")));
        File log = new File(dir, "zebra_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        List<String> lines = Files.readAllLines(log.toPath());
        // Timestamp with milliseconds after a comma, level D, tag ST-AddOn, a bracketed field of
        // exactly six characters, then class::method and the message.
        assertTrue(lines.stream().anyMatch(line -> line.matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} D/ST-AddOn \\[.{6}] ZebraService::onCreate Bind EventInjectionService by .*")));
    }
}
