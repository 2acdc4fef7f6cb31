/*
 * Exercises the log sinks: AppLogger writing through LoggingConfig's target and logcat,
 * BufferLogger trimming when full, FileLogger starting over past its size, and LogcatLogger
 * mapping levels to priorities. A line is two space-free fields, then the level, the message and a
 * newline, as the buffer test's regex spells out. Two of the tests read or change LoggingConfig's
 * static target.
 */
package me.timos.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.timos.logging.model.LogLevel;
import me.timos.logging.model.LogTarget;
import me.timos.logging.sink.BufferLogger;
import me.timos.logging.sink.FileLogger;
import me.timos.logging.sink.LogcatLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void appStartSendsTheLinesToTheBufferAndLogcat() {
        // No init is called here, so the line goes to whatever target is already in place when the
        // test starts.
        AppLogger.error("Cannot load", new IllegalStateException("broken"));
        String contents = LoggingConfig.targetLogger.getContents();
        // The throwable goes on the line after the message, as its class name and message.
        assertTrue(contents.contains(" ERROR Cannot load\njava.lang.IllegalStateException: broken"));
        assertTrue(contents.endsWith("\n"));
        // Logcat receives the line at ERROR priority under the tag SIMPLE_BUSYBOX.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("SIMPLE_BUSYBOX").get(0).type);
    }

    @Test
    public void fullBufferDropsTheOlderHalfAtALineBreak() {
        // 200 chars cannot hold all ten lines, so the buffer must trim while logging; the rest of
        // the test checks that only whole lines remain, ending with the newest.
        BufferLogger buffer = new BufferLogger(200);
        for (int i = 0; i < 10; i++) {
            buffer.log(LogLevel.INFO, "message " + i);
        }
        String contents = buffer.getContents();
        assertTrue(contents.length() <= 200);
        // Matching whole lines from the start proves the trim cut at a line break, leaving no
        // partial line at the front.
        assertTrue(contents.matches("(\\S+ \\S+ INFO message \\d\n)+"));
        assertFalse(contents.contains("message 0"));
        assertTrue(contents.endsWith("message 9\n"));
    }

    @Test
    public void fileTargetWritesInTheFilesFolderAndStartsOverPastItsSize() throws Exception {
        // The target is chosen before init, and init then writes the log to logs/logfile under the
        // app's files folder.
        LoggingConfig.setLogTarget(LogTarget.FILE);
        LoggingConfig.init(RuntimeEnvironment.getApplication());
        AppLogger.warn("to the file");
        assertTrue(LoggingConfig.targetLogger.getContents().endsWith(" WARN to the file\n"));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/logfile").isFile());

        File dir = Files.createTempDirectory("logs").toFile();
        // A 100-char limit is passed within three short lines, so the file starts over: "first" is
        // gone and the newest line stays last.
        FileLogger file = new FileLogger(dir, 100);
        file.log(LogLevel.DEBUG, "first");
        file.log(LogLevel.DEBUG, "second");
        file.log(LogLevel.DEBUG, "third");
        file.close();
        String contents = file.getContents();
        assertFalse(contents.contains("first"));
        assertTrue(contents.endsWith(" DEBUG third\n"));
    }

    @Test
    public void logcatTakesEachLevelToItsPriorityAndNothingWhenOff() {
        LogLevel[] levels = LogLevel.values();
        // Each level goes to an enabled and a disabled logger; the assertion relies on LogLevel
        // having exactly five values, ordered VERBOSE to ERROR.
        for (LogLevel level : levels) {
            new LogcatLogger("ON", true).log(level, "on");
            new LogcatLogger("OFF", false).log(level, "off");
        }
        List<Integer> types = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ON")) {
            types.add(item.type);
        }
        assertEquals(List.of(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR), types);
        // With false, the logger writes nothing at any level.
        assertTrue(ShadowLog.getLogsForTag("OFF").isEmpty());
    }
}
