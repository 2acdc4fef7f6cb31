/*
 * Keeps static log settings that init reads when it builds the sinks AppLogger writes through. A
 * setter called after init has no effect until init runs again, and each init replaces both sinks.
 */
package me.timos.logging;

import android.content.Context;

import java.io.File;

import me.timos.logging.model.LogTarget;
import me.timos.logging.model.ReportMode;
import me.timos.logging.sink.BufferLogger;
import me.timos.logging.sink.FileLogger;
import me.timos.logging.sink.LogcatLogger;
import me.timos.logging.sink.Logger;

/**
 * Settings of the logs; init builds the sinks that AppLogger writes through: logcat, plus the
 * buffer or the file that the log target names.
 */
public class LoggingConfig {

    private static final int FILE_MAX_SIZE = 262144;

    private static ReportMode reportMode = ReportMode.NONE;
    private static LogTarget logTarget = LogTarget.BUFFER;
    private static int bufferCapacity = 65536;
    private static String tag = "";
    private static boolean enabled = false;

    /**
     * Package-private so AppLogger can read them; both are null before init, so until then logging
     * does nothing.
     */
    static Logger logcatLogger;
    static Logger targetLogger;

    public static void setReportMode(ReportMode mode) {
        reportMode = mode;
    }

    public static void setLogTarget(LogTarget target) {
        logTarget = target;
    }

    public static void setBufferCapacity(int capacity) {
        bufferCapacity = capacity;
    }

    public static void setTag(String logTag) {
        tag = logTag;
    }

    public static void setEnabled(boolean flag) {
        enabled = flag;
    }

    public static void init(Context context) {
        // tag and enabled apply only to the logcat sink.
        logcatLogger = new LogcatLogger(tag, enabled);
        if (logTarget == LogTarget.FILE) {
            // The file sink writes under the app's files folder in logs, capped at FILE_MAX_SIZE;
            // every other target gets an in-memory buffer of bufferCapacity.
            targetLogger = new FileLogger(new File(context.getFilesDir(), "logs"), FILE_MAX_SIZE);
        } else {
            targetLogger = new BufferLogger(bufferCapacity);
        }
    }
}
