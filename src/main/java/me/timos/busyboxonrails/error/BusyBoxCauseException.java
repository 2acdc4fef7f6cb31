/*
 * Checked exception that either wraps an underlying cause or carries nothing.
 */
package me.timos.busyboxonrails.error;

public class BusyBoxCauseException extends Exception {

    public BusyBoxCauseException() {
        super();
    }

    public BusyBoxCauseException(Throwable cause) {
        super(cause);
    }

}
