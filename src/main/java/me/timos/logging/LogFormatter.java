/*
 * Static helpers for log text: one formatted line per message, and a whole log file read back as a
 * string.
 */
package me.timos.logging;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.timos.logging.model.LogLevel;

public class LogFormatter {

    /**
     * One line: time, level and message, ending in a newline.
     */
    public static String format(LogLevel logLevel, String msg) {
        // Creates a new formatter on every call, because SimpleDateFormat instances are not
        // thread-safe.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        return time + " " + logLevel + " " + msg + "\n";
    }

    /**
     * Returns an empty string when the file cannot be read.
     */
    public static String readFile(String path) {
        try {
            // Decodes with the platform's default charset; any failure, including a missing file,
            // ends in the catch.
            return new String(Files.readAllBytes(new File(path).toPath()), Charset.defaultCharset());
        } catch (Exception e) {
            return "";
        }
    }
}
