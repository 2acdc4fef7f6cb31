package me.timos.logging.model;

/**
 * Choices for the log destination; SbApp selects BUFFER along with a buffer capacity.
 */
public enum LogTarget {
    FILE, BUFFER;
}
