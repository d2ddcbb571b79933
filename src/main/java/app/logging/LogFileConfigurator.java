package app.logging;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileConfigurator {
    private static final Logger log = LoggerFactory.getLogger("ST-AddOn");
    private final Context context;
    private File logDir;

    public LogFileConfigurator(Context context) {
        log.trace("");
        this.context = context;
    }

    public File getLogDir() {
        return logDir;
    }

    public void configureFileLogging() {
        if (isLoggingDisabled()) return;

        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        lc.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.DEBUG);
        logDir = new File(context.getExternalFilesDir(null), "log");

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
        rollingFileAppender.setContext(lc);
        rollingFileAppender.setAppend(true);

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        rollingPolicy.setContext(lc);
        // Keeps at most six rolled files. Older ones are removed on rollover.
        rollingPolicy.setMaxHistory(6);
        rollingPolicy.setParent(rollingFileAppender);
        // The date token both sets daily rollover and names each file by its day. No separate
        // active-file name is set.
        rollingPolicy.setFileNamePattern(logDir.getAbsolutePath() + File.separator + "zebra_%d{yyyy-MM-dd}.log");
        rollingPolicy.start();

        rollingFileAppender.setRollingPolicy(rollingPolicy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        // %.-1level keeps only the level's first letter, so DEBUG prints as D. Logger names are
        // padded or cut to 8 characters and thread names to 6.
        encoder.setPattern("%date %.-1level/%-8.-8logger [%-6.-6thread] %class{0}::%method %msg%n");
        encoder.start();

        rollingFileAppender.setEncoder(encoder);
        // The appender is started only after both the rolling policy and the encoder are set,
        // since start() expects them.
        rollingFileAppender.start();

        // Removes any appender named FILE before this one is attached to the root logger.
        lc.getLogger(Logger.ROOT_LOGGER_NAME).detachAppender("FILE");
        lc.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(rollingFileAppender);
    }

    public boolean isLoggingDisabled() {
        return false;
    }
}
