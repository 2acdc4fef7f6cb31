/*
 * Immutable wrapper that carries one BusyBoxInfo as its own event type on the bus. Subscribers can
 * therefore tell it apart from other results.
 */
package me.timos.busyboxonrails.result;

import me.timos.busyboxonrails.model.BusyBoxInfo;

public class BusyBoxInfoResult {

    private final BusyBoxInfo info;

    public BusyBoxInfoResult(BusyBoxInfo info) {
        super();
        this.info = info;
    }

    public BusyBoxInfo getInfo() {
        return this.info;
    }

}
