/*
 * Passes each log call to the logcat sink and the target sink that LoggingConfig.init built,
 * skipping any sink that is still null.
 */
package me.timos.logging;

import android.util.Log;

import me.timos.logging.model.LogLevel;
import me.timos.logging.sink.Logger;

/**
 * Static facade of the logs: each message goes to every sink that LoggingConfig.init made; before
 * that, nowhere.
 */
public class AppLogger {

    /**
     * Logs at WARN level with the throwable's stack trace appended after a newline.
     */
    public static void log(String msg, Throwable t) {
        write(LogLevel.WARN, msg + "\n" + Log.getStackTraceString(t));
    }

    public static void debug(String msg) {
        write(LogLevel.DEBUG, msg);
    }

    public static void warn(String msg) {
        write(LogLevel.WARN, msg);
    }

    public static void error(String msg, Throwable t) {
        write(LogLevel.ERROR, msg + "\n" + Log.getStackTraceString(t));
    }

    private static void write(LogLevel level, String msg) {
        for (Logger logger : new Logger[]{LoggingConfig.logcatLogger, LoggingConfig.targetLogger}) {
            if (logger != null) {
                logger.log(level, msg);
            }
        }
    }
}
