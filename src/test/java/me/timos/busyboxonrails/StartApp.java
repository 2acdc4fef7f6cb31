/*
 * Launches the main screen with the download server serving Host.VERSION, then prints the title,
 * status, install button, info text and any toast that the screen ends up with.
 */
package me.timos.busyboxonrails;

import android.app.Activity;
import android.widget.Button;

import downloadserver.DownloadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, as its launcher would, against the download server stand-in and this
 * machine as the device, and prints what the main screen shows. Not in the default test run:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.sh("mkdir -p /system/bin /system/xbin");
        // try-with-resources stops the server when the test ends, even on failure, so port 443 is
        // free again for the next run.
        try (DownloadServer server = Host.server(Host.VERSION)) {
            Activity activity = Host.launch();
            // The started services are run before anything is read, so the printed screen shows
            // what they did.
            Host.runStartedServices();
            Button install = (Button) activity.findViewById(R.id.install);
            System.out.println("== " + activity.getTitle());
            System.out.println("Status: " + AppTest.text(activity, R.id.status));
            // Adds (off) after the label only when the button is disabled.
            System.out.println("[" + install.getText() + "]" + (install.isEnabled() ? "" : " (off)"));
            System.out.println(AppTest.text(activity, R.id.info));
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
