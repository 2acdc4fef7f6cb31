/*
 * Checked exception carrying an optional detail message and no cause.
 */
package me.timos.busyboxonrails.error;

public class BusyBoxDetailException extends Exception {

    public BusyBoxDetailException() {
        super();
    }

    public BusyBoxDetailException(String message) {
        super(message);
    }

}
