package me.timos.logging.model;

/**
 * Severity levels from VERBOSE up to ERROR; LogcatLogger maps each one to a logcat call.
 */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR;
}
