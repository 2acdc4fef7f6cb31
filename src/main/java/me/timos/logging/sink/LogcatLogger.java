/*
 * Logger that sends each raw message to Android logcat under a fixed tag, choosing Log.v, d, i, w
 * or e from the level. When built with enabled false, every message is dropped. It stores nothing,
 * so close does nothing and getContents returns null; both are marked deprecated.
 */
package me.timos.logging.sink;

import android.util.Log;

import me.timos.logging.model.LogLevel;

public class LogcatLogger implements Logger {

    private String tag;
    private boolean enabled;

    public LogcatLogger (String tag, boolean enabled) {
        super();
        this.tag = tag;
        this.enabled = enabled;
    }

    @Override
    @Deprecated
    public void close() { }

    @Override
    public void log(LogLevel logLevel, String msg) {
        // Fixed at construction; nothing here changes it later.
        if (this.enabled) {
            // The message goes out unformatted, unlike the buffer and file sinks, which pass it
            // through LogFormatter first.
            switch (logLevel) {
            case VERBOSE:
                Log.v(this.tag, msg);
                break;
            case DEBUG:
                Log.d(this.tag, msg);
                break;
            case INFO:
                Log.i(this.tag, msg);
                break;
            case WARN:
                Log.w(this.tag, msg);
                break;
            case ERROR:
                Log.e(this.tag, msg);
                break;
            }
        }
    }

    @Override
    @Deprecated
    public String getContents() { return null; }

}
