/*
 * Runs ServiceBusyBoxCheck against a local download server and this machine's /system folders. The
 * tests check the statuses, the info, the cached manifest, the notifications and the alarms that
 * the check produces. Each test sets up the device and the server through Host, records bus
 * events, then runs the started services.
 */
package me.timos.busyboxonrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;

import downloadserver.DownloadServer;
import me.timos.busyboxonrails.model.BusyBoxInfo;
import me.timos.busyboxonrails.model.BusyBoxManifest;
import me.timos.busyboxonrails.result.BusyBoxInfoResult;
import me.timos.busyboxonrails.service.ServiceBusyBoxCheck;
import me.timos.holder.ValueHolder;
import me.timos.model.Tag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The BusyBox check against the download server stand-in, on this machine as the device, and the daily checks. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {

    private DownloadServer server;

    /**
     * Closes the server after each test; a test that already closed it sets the field to null
     * first.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * The shared preferences in which a check stores the manifest under the key manifest.
     */
    private SharedPreferences settings() {
        return Host.app().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void fullCheckOnTheServersVersionFindsAppletsNotLinked() throws Exception {
        Host.device(true);
        server = Host.server(Host.VERSION);
        Host.Events events = Host.record();
        ServiceBusyBoxCheck.startFullCheck(Host.app());
        Host.runStartedServices();

        // The status sequence that one full check reports; each number is an index into the status
        // array.
        assertEquals(Arrays.asList(0, 5, 2), events.statuses());
        BusyBoxInfo info = events.last(BusyBoxInfoResult.class).getInfo();
        assertEquals("/system/xbin/busybox", info.getInstalledBusyBoxes().get(0).getKey());
        assertEquals("v" + Host.VERSION, info.getInstalledBusyBoxes().get(0).getValue());
        assertTrue(info.getSupportedApplets().contains(new ValueHolder<>("ls")));
        // Only the binary is in /system/xbin, with no applet links, so every supported applet is
        // reported as not linked.
        assertEquals(info.getSupportedApplets().size(), info.getNotLinkedApplets().size());
        // A successful check leaves the server's manifest cached in the settings.
        assertEquals(Host.VERSION, BusyBoxManifest.fromJsonString(settings().getString("manifest", "")).getVersion());

        // Separate executables under the applets' names are not links to the installed busybox
        Host.sh("cd /system/bin && for a in $(../xbin/busybox --list); do echo x > $a && chmod 755 $a; done");
        ServiceBusyBoxCheck.startFullCheck(Host.app());
        Host.runStartedServices();
        // Plain files named after the applets in /system/bin do not change the outcome: the second
        // full check reports the same statuses.
        assertEquals(Arrays.asList(0, 5, 2, 0, 5, 2), events.statuses());
    }

    @Test
    public void newerVersionOnTheServerNotifiesOnce() throws Exception {
        Host.device(true);
        // A version higher than the installed one.
        server = Host.server("99.1.0");
        Host.Events events = Host.record();
        ServiceBusyBoxCheck.startCheck(Host.app());
        Host.runStartedServices();

        assertEquals(Arrays.asList(0, 4), events.statuses());
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("99.1.0"));

        // Clearing the notifications first shows that the second check posts none, even though it
        // reports the same status.
        manager.cancelAll();
        ServiceBusyBoxCheck.startCheck(Host.app());
        Host.runStartedServices();
        assertEquals(4, (int) events.statuses().get(3));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void unreachableServerUsesTheCachedManifestElseAsksForTheInternet() throws Exception {
        Host.device(true);
        server = Host.server(Host.VERSION);
        ServiceBusyBoxCheck.startCheck(Host.app());
        Host.runStartedServices();
        // The first check cached the manifest; from here on, the server cannot be reached.
        server.close();
        server = null;

        Host.Events events = Host.record();
        ServiceBusyBoxCheck.startCheck(Host.app());
        Host.runStartedServices();
        // With no server, the check still finishes by using the cached manifest.
        assertEquals(Arrays.asList(0, 5), events.statuses());

        // With the cache cleared, there is nothing to fall back on, so the check shows a
        // connect-to-internet toast and posts a Tag event.
        settings().edit().clear().commit();
        ServiceBusyBoxCheck.startCheck(Host.app());
        Host.runStartedServices();
        assertEquals(Host.app().getString(R.string.msg_connect_internet), ShadowToast.getTextOfLatestToast());
        assertNotNull(events.last(Tag.class));
    }

    @Test
    public void bootSchedulesADailyCheckAndChecksNow() {
        // The boot broadcast must both schedule a repeating daily alarm for the check service and
        // start a check right away.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(ServiceBusyBoxCheck.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(ServiceBusyBoxCheck.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        // Passing false cancels the daily alarm.
        ServiceBusyBoxCheck.scheduleUpdates(Host.app(), false);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
