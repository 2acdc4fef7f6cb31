/*
 * Checked exception with no message or cause, built only through its no-argument constructor.
 */
package me.timos.error;

public class ExecException extends Exception {
	public ExecException() {
	}
}
