/*
 * Checked exception with no message, thrown by SystemUtils.buildArchPath when getArchitecture
 * returns null.
 */
package me.timos.error;

public class UnsupportedArchException extends Exception {
	public UnsupportedArchException() {
	}
}
