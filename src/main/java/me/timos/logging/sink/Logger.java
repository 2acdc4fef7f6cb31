/*
 * Contract every sink implements: log a message at a level, read stored contents back, and close.
 */
package me.timos.logging.sink;

import me.timos.logging.model.LogLevel;

public interface Logger {

    public abstract void close();

    public abstract void log(final LogLevel logLevel, final String msg);

    public abstract String getContents();

}
