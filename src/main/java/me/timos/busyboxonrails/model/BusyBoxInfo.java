/*
 * Holds the result of a full BusyBox check: the installed binaries as path and version pairs, the
 * applets they list, and the applets that are not linked. It moves through an Android Bundle as a
 * JSON string. saveTo writes under the class's canonical name and restoreFrom reads that same key
 * back, so both must keep it. The JSON field names come from the SerializedName annotations.
 */
package me.timos.busyboxonrails.model;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import me.timos.busyboxonrails.SbApp;
import me.timos.holder.KeyValuePair;
import me.timos.holder.ValueHolder;

public class BusyBoxInfo{

    @SerializedName("not_linked_applets")
    private final List<ValueHolder<String>> notLinkedApplets;
    @SerializedName("supported_applets")
    private final List<ValueHolder<String>> supportedApplets;
    @SerializedName("installed_busyboxes")
    private final List<KeyValuePair<String,String>> installedBusyBoxes;


    public BusyBoxInfo(List<KeyValuePair<String, String>> installedBusyBoxes, List<ValueHolder<String>> appletsList, List<ValueHolder<String>> notLinked){
        this.installedBusyBoxes = installedBusyBoxes;
        supportedApplets = appletsList;
        notLinkedApplets = notLinked;
    }

    /**
     * Pairs with saveTo, which stores nothing when given null, so a caller restoring state must
     * allow for the key being absent.
     */
    public static BusyBoxInfo restoreFrom(Bundle state) {
        String busyBoxInfoStr = state.getString(BusyBoxInfo.class.getCanonicalName());

        return SbApp.getGson().fromJson(busyBoxInfoStr, BusyBoxInfo.class);
    }

    public static void saveTo(BusyBoxInfo busyBoxInfo, Bundle outState) {
        if(busyBoxInfo != null) {
            outState.putString(BusyBoxInfo.class.getCanonicalName(), SbApp.getGson().toJson(busyBoxInfo));
        }
    }

    public List<KeyValuePair<String, String>> getInstalledBusyBoxes() {
        return installedBusyBoxes;
    }

    public List<ValueHolder<String>> getNotLinkedApplets() {
        return notLinkedApplets;
    }

    public List<ValueHolder<String>> getSupportedApplets() {
        return supportedApplets;
    }
}
