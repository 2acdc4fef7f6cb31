/*
 * Checked exception whose single constructor takes the message to report.
 */
package me.timos.busyboxonrails.error;

public class BusyBoxMessageException extends Exception {

    public BusyBoxMessageException(String message) {
        super(message);
    }

}
