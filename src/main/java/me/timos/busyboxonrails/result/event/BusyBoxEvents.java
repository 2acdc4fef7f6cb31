/*
 * Keeps the latest BusyBox info result and integer result and publishes them on the application's
 * Otto bus. Each publish method builds a new result, stores it in a field, then posts it. The
 * @Produce getters return the stored value to subscribers that register afterwards. Both fields
 * stay null until first published. Publishing needs SbApp.onCreate to have created the bus.
 */
package me.timos.busyboxonrails.result.event;

import com.squareup.otto.Produce;

import java.util.List;

import me.timos.busyboxonrails.SbApp;
import me.timos.busyboxonrails.result.BusyBoxInfoResult;
import me.timos.busyboxonrails.result.IntResult;
import me.timos.busyboxonrails.model.BusyBoxInfo;
import me.timos.holder.KeyValuePair;
import me.timos.holder.ValueHolder;

public class BusyBoxEvents {

    private BusyBoxInfoResult infoResult;
    private IntResult intResult;

    @Produce
    public BusyBoxInfoResult getInfoResult() {
        return this.infoResult;
    }

    public void publishIntResult(int result) {
        // Stored before posting, so a subscriber registering later gets this value from
        // getIntResult.
        this.intResult = new IntResult(result);
        SbApp.getEventBus().post(this.intResult);
    }

    public void publishInfo(List<KeyValuePair<String, String>> installedBusyBoxes
    , List<ValueHolder<String>> supportedApplets, List<ValueHolder<String>> notLinkedApplets) {
        // Combines the three lists into one BusyBoxInfo, so one stored object serves both the post
        // and the producer.
        final BusyBoxInfo info = new BusyBoxInfo(installedBusyBoxes, supportedApplets
            , notLinkedApplets);
        this.infoResult = new BusyBoxInfoResult(info);
        SbApp.getEventBus().post(this.infoResult);
    }

    @Produce
    public IntResult getIntResult() {
        return this.intResult;
    }

}
