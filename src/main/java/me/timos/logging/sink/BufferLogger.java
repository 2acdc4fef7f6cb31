/*
 * In-memory Logger that appends formatted messages to a StringBuilder kept near a fixed capacity.
 * When a new message would go past the capacity, roughly the older half of the text is dropped at
 * a line break before the message is added. All reads and writes of the buffer are synchronized on
 * the instance. close releases the buffer by setting it to null.
 */
package me.timos.logging.sink;

import me.timos.logging.LogFormatter;
import me.timos.logging.model.LogLevel;

public class BufferLogger implements Logger {

    private int capacity;
    private StringBuilder buffer;

    public BufferLogger (int capacity) {
        super();
        this.capacity = capacity;
        this.buffer = new StringBuilder(capacity);
    }

    @Override
    public void close() {
        synchronized (this) {
            this.buffer = null;
        }
    }

    @Override
    public void log(LogLevel logLevel, String msg) {
        final String formattedMsg = LogFormatter.format(logLevel, msg);
        synchronized (this) {
            // Trims only when the message alone is shorter than the capacity. For example, with
            // capacity 100, a 90-character buffer and a 20-character message, it trims. A message
            // of 100 characters or more is appended without trimming and can push the buffer past
            // capacity.
            if (((this.buffer.length() + formattedMsg.length()) > this.capacity)
            && ((formattedMsg.length() < this.capacity))) {
                // Drop roughly the older half, walking back from the middle to a line break
                int cutStart = (this.buffer.length() - 1) / 2;
                char cutChar = this.buffer.charAt(cutStart);
                // Walks back from the midpoint until the character before cutStart is a newline,
                // so the kept text starts at a line. For example, a 101-character buffer starts at
                // cutStart 50. The walk stops at 1 if no newline is found.
                while ((cutStart > 1) && (cutChar != '\n')) {
                    cutChar = this.buffer.charAt(--cutStart - 1);
                }
                // A new builder with full capacity keeps only the text from cutStart on,
                // discarding the older head.
                this.buffer = new StringBuilder(this.capacity)
                    .append(this.buffer.substring(cutStart));
            }
            this.buffer.append(formattedMsg);
        }
    }

    @Override
    public String getContents() {
        synchronized (this) {
            return this.buffer.toString();
        }
    }

}
