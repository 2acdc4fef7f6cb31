/*
 * Checked exception whose only constructor requires a message describing the error.
 */
package me.timos.busyboxonrails.error;

public class BusyBoxErrorException extends Exception {

    public BusyBoxErrorException(String message) {
        super(message);
    }

}
