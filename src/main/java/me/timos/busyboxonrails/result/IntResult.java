/*
 * Immutable holder for one int, posted on the event bus as a result.
 */
package me.timos.busyboxonrails.result;

public class IntResult {

    private final int value;

    public IntResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
