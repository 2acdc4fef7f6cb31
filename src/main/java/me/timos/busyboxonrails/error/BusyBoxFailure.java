/*
 * Checked exception with no message or cause; only its type tells callers what happened.
 */
package me.timos.busyboxonrails.error;

public class BusyBoxFailure extends Exception {

}
