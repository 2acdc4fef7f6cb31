/*
 * Checked exception that declares only a no-argument constructor, so it carries no message or
 * cause.
 */
package me.timos.error;

public class LoadException extends Exception {
	public LoadException() {
	}
}
