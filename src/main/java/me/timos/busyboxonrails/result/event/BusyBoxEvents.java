package me.timos.busyboxonrails.result.event;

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

    /**
     * Null until the first publishInfo call.
     */
    @a.a.a.b_2
    public BusyBoxInfoResult getInfoResult() {
        return this.infoResult;
    }

    /**
     * Stores the result before posting, so getIntResult returns the latest value; needs
     * SbApp.onCreate to have created the bus.
     */
    public void publishIntResult(int result) {
        this.intResult = new IntResult(result);
        SbApp.getEventBus().c(this.intResult);
    }

    public void publishInfo(List<KeyValuePair<String, String>> allApplets
    , List<ValueHolder<String>> enabledApplets, List<ValueHolder<String>> applets) {
        final BusyBoxInfo info = new BusyBoxInfo(allApplets, enabledApplets
            , applets);
        this.infoResult = new BusyBoxInfoResult(info);
        SbApp.getEventBus().c(this.infoResult);
    }

    /**
     * Null until the first publishIntResult call.
     */
    @a.a.a.b_2
    public IntResult getIntResult() {
        return this.intResult;
    }

}
