/*
 * On boot completion, re-arms the daily BusyBox check alarm and starts an immediate check through
 * scheduleUpdates.
 */
package me.timos.busyboxonrails.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.timos.busyboxonrails.service.ServiceBusyBoxCheck;

public class ReceiverBootCompleted extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceBusyBoxCheck.scheduleUpdates(context, true);
    }

}
