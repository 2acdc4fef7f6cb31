package me.timos.logging.model;

/**
 * Choices for how logs are reported; SbApp sets NONE when configuring logging.
 */
public enum ReportMode {
    EMAIL, MANUAL, NONE;
}
