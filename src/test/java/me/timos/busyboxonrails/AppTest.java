/*
 * Robolectric tests of the app's event bus and of the main screen's first start.
 */
package me.timos.busyboxonrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import me.timos.busyboxonrails.result.IntResult;
import me.timos.busyboxonrails.service.ServiceBusyBoxCheck;
import me.timos.holder.KeyValuePair;
import me.timos.holder.ValueHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App start and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startCreatesTheBusWithTheEventsAsProducer() {
        // Posted before anything registers; the assertion passes only because registering delivers
        // the latest value at once.
        SbApp.getBusyBoxEvents().publishIntResult(3);
        Host.Events events = new Host.Events();
        SbApp.getEventBus().register(events);
        assertEquals(3, events.last(IntResult.class).getValue());
    }

    @Test
    public void mainScreenStartsTheFullCheckAndShowsItsResults() throws Exception {
        Activity activity = Host.launch();
        // Launching with no saved state must start the check service with the full-info extra set.
        Intent check = shadowOf(Host.app()).getNextStartedService();
        assertEquals(ServiceBusyBoxCheck.class.getName(), check.getComponent().getClassName());
        assertTrue(check.getBooleanExtra("extra:full_info", false));

        SbApp.getBusyBoxEvents().publishIntResult(2);
        SbApp.getBusyBoxEvents().publishInfo(Collections.singletonList(new KeyValuePair<>("/system/xbin/busybox", "v1.35.0")),
                Arrays.asList(new ValueHolder<>("ls"), new ValueHolder<>("cat")), Collections.singletonList(new ValueHolder<>("cat")));
        // The handlers post their work to the UI thread, so the main looper has to run before the
        // views show the results.
        Host.idle();
        assertEquals(activity.getResources().getStringArray(R.array.status)[2], text(activity, R.id.status));
        assertEquals("/system/xbin/busybox: v1.35.0\nApplets not linked: cat", text(activity, R.id.info));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
