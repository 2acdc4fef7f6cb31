/*
 * Holder for one boolean, readable only through getFlag. The no-argument constructor leaves the
 * flag false.
 */
package me.timos.busyboxonrails.result;

public class BooleanResult {

    private boolean flag;

    public BooleanResult() { }

    public BooleanResult(boolean value) {
        super();
        this.flag = value;
    }

    public boolean getFlag() {
        return this.flag;
    }

}
