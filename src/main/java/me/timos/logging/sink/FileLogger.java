/*
 * Logger that appends formatted messages to a file named logfile in a given directory, opening the
 * stream on the first log call. When a message would push the file past maxSize, the file is
 * flushed, synced, deleted and reopened empty before the write. Any write error closes the stream
 * and deletes the file, and the next log call reopens it. Every method is synchronized, and close
 * flushes and syncs before it releases the stream.
 */
package me.timos.logging.sink;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import me.timos.logging.LogFormatter;
import me.timos.logging.model.LogLevel;

public class FileLogger implements Logger {

    private FileOutputStream stream;

    private File file;
    private int maxSize;

    public FileLogger(File dir, int maxSize) {
        // Anything at that path that is not a directory is deleted and replaced with directories.
        // The results of delete and mkdirs are not checked.
        if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdirs();
        }
        this.file = new File(dir, "logfile");
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void close() {
        if (this.stream != null) {
            try {
                this.stream.flush();
                this.stream.getFD().sync();
                this.stream.close();
                this.stream = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public synchronized void log(LogLevel logLevel, String msg) {
        final String formattedMsg = LogFormatter.format(logLevel, msg);
        // Opens the stream on first use, recreating the parent directory if it has gone. If the
        // file cannot be opened, the message is dropped silently.
        if (this.stream == null) {
            try {
                final File dirFile = this.file.getParentFile();
                if (!dirFile.isDirectory()) {
                    dirFile.delete();
                    dirFile.mkdirs();
                }
                this.stream = new FileOutputStream(this.file, true);
            } catch (FileNotFoundException e) {
                return;
            }
        }
        try {
            // Start the file over once the size limit would be exceeded
            if ((formattedMsg.length() < this.maxSize)
            && ((this.file.length() + formattedMsg.length()) > this.maxSize)) {
                // Restarts only when the message alone is under maxSize. For example, with maxSize
                // 1000, a 950-byte file and an 80-character message, the file starts over. A
                // 1200-character message is appended without a restart. The file size is in bytes,
                // but the message length is counted in characters.
                this.stream.flush();
                this.stream.getFD().sync();
                this.stream.close();
                this.file.delete();
                this.stream = new FileOutputStream(this.file, true);
            }
            // getBytes uses the platform default charset, so the bytes written can outnumber the
            // characters counted in the size check.
            this.stream.write(formattedMsg.getBytes());
        } catch (Exception e) {
            // On any failure the stream is dropped and the file deleted, so the next log call
            // starts a new file.
            try {
                this.stream.close();
            } catch (Exception e1) {
            }
            this.stream = null;
            this.file.delete();
        }
    }

    @Override
    public synchronized String getContents() {
        // Reads the file back from disk by path through LogFormatter, under the same lock as log.
        return LogFormatter.readFile(this.file.getPath());
    }

}
