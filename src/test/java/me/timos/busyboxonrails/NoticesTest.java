/*
 * Checks SbApp's toast, notification and version helpers under Robolectric.
 */
package me.timos.busyboxonrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import me.timos.busyboxonrails.gui.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    private final SbApp app = (SbApp) Host.app();

    @Test
    public void toastsByIdAndTextReuseOneToast() {
        // The first toast creates the Toast instance that later calls reuse.
        app.showToast(R.string.error_no_free_space, Toast.LENGTH_LONG);
        Host.idle();
        Toast first = ShadowToast.getLatestToast();
        assertEquals(app.getString(R.string.error_no_free_space), ShadowToast.getTextOfLatestToast());

        app.showToast("Second", Toast.LENGTH_SHORT);
        // Id 0 after a text toast leaves the text as "Second", as the assertions below show.
        app.showToast(0, Toast.LENGTH_LONG);
        Host.idle();
        // The same object as the first toast, with its text and duration taken from the last call
        // that changed them.
        assertSame(first, ShadowToast.getLatestToast());
        assertEquals("Second", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, first.getDuration());
    }

    @Test
    public void notificationShowsTheMessageAndItsTapOpensTheTarget() {
        // 7 is the notification id used below to look the notification up.
        app.showNotification(7, false, "News", new Intent(app, ActivityMain.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Auto-cancel makes a tap dismiss the notification.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The tap's PendingIntent wraps the intent passed in, which opens ActivityMain.
        assertEquals(ActivityMain.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void versionNameComesFromTheManifest() {
        // Read from the package manifest's versionName.
        assertEquals("1.0", app.getVersionName());
    }
}
