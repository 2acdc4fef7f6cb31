/*
 * Installs BusyBox end to end: the screen's button or a direct OperationService start, the
 * download server, the root shell commands on this machine, and the check that follows. setUp
 * starts each test with empty /system folders and a server that holds this machine's busybox under
 * its version, and each test runs the started services through Host.
 */
package me.timos.busyboxonrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import downloadserver.DownloadServer;
import me.timos.busyboxonrails.result.BooleanResult;
import me.timos.busyboxonrails.result.DownloadProgressEvent;
import me.timos.busyboxonrails.result.EmptyResult;
import me.timos.busyboxonrails.service.OperationService;
import me.timos.busyboxonrails.service.ServiceBusyBoxCheck;
import me.timos.busyboxonrails.service.ServiceInstall;
import me.timos.model.TypedClass;
import me.timos.util.SystemUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Installing BusyBox from the main screen, with the download server stand-in and this machine as the device. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private DownloadServer server;

    @Before
    public void setUp() throws Exception {
        Host.device(false);
        server = Host.server(Host.VERSION);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void assertInstalledAndLinked(Activity activity) {
        // Status index 3, with an info line that has no not-linked part, means the check that
        // followed found every applet linked.
        assertTrue(new File("/system/xbin/busybox").canExecute());
        assertEquals(activity.getResources().getStringArray(R.array.status)[3], AppTest.text(activity, R.id.status));
        assertEquals("/system/xbin/busybox: v" + Host.VERSION, AppTest.text(activity, R.id.info));
    }

    @Test
    public void installFromTheMainScreenOnWifi() throws Exception {
        Host.network(ConnectivityManager.TYPE_WIFI);
        Activity activity = Host.launch();
        // Runs the full check that launching started; nothing is installed yet.
        Host.runStartedServices();
        assertEquals(activity.getResources().getStringArray(R.array.status)[1], AppTest.text(activity, R.id.status));

        Host.Events events = Host.record();
        activity.findViewById(R.id.install).performClick();
        // Runs the install, then the full check that onOperationEnded starts after a false result.
        Host.runStartedServices();

        // Recording began just before the tap, so the first event must be the operation-started
        // one.
        assertTrue(events.all.get(0) instanceof EmptyResult);
        Set<Integer> downloads = new HashSet<>();
        for (Object event : events.all) {
            if (event instanceof DownloadProgressEvent) {
                downloads.add(((DownloadProgressEvent) event).getProgressText());
            }
        }
        // Both the busybox binary and the reboot file were downloaded.
        assertEquals(Set.of(R.string.progress_downloading_busybox, R.string.progress_downloading_reboot), downloads);
        assertFalse(events.last(BooleanResult.class).getFlag());
        assertInstalledAndLinked(activity);
    }

    @Test
    public void servedFileThatDiffersFromTheManifestIsNotInstalled() throws Exception {
        Host.network(ConnectivityManager.TYPE_WIFI);
        ServiceBusyBoxCheck.startCheck(Host.app());
        // This check caches the manifest of the real file, so the served file overwritten below no
        // longer matches it.
        Host.runStartedServices();
        Files.write(new File(Host.served, SystemUtils.getArchitecture() + "/" + Host.VERSION).toPath(), "other".getBytes());

        OperationService.start(Host.app(), ServiceInstall.class, true, 1);
        Host.runStartedServices();
        assertEquals(Host.app().getString(R.string.error_writing_file), ShadowToast.getTextOfLatestToast());
        // The mismatch is caught before anything reaches /system/xbin.
        assertFalse(new File("/system/xbin/busybox").exists());
    }

    @Test
    public void onMobileDataTheScreenAsksThenInstallsWithoutTheCheck() throws Exception {
        Host.network(ConnectivityManager.TYPE_MOBILE);
        Activity activity = Host.launch();
        Host.runStartedServices();

        Host.Events events = Host.record();
        activity.findViewById(R.id.install).performClick();
        Host.runStartedServices();
        // Index 0 is the start event; the true flag at index 1 marks a stop that waits for an
        // answer, and index 2 names the operation to retry.
        assertTrue(((BooleanResult) events.all.get(1)).getFlag());
        TypedClass typed = (TypedClass) events.all.get(2);
        assertEquals(ServiceInstall.class, typed.getTargetClass());
        assertFalse(new File("/system/xbin/busybox").exists());

        // Tapping yes restarts the operation without the network check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runStartedServices();
        assertInstalledAndLinked(activity);
    }
}
