/*
 * Test helpers that stand in for the device, the network and Android's service manager. Shell
 * commands run on this machine, whose /system/bin and /system/xbin act as the device's folders.
 * server writes the files that the download server serves, and runStartedServices runs every
 * service the app starts, one after another, pumping the main looper so that bus events reach
 * their subscribers. Events records what the app posts on its bus.
 */
package me.timos.busyboxonrails;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import downloadserver.DownloadServer;
import me.timos.busyboxonrails.result.BooleanResult;
import me.timos.busyboxonrails.result.BusyBoxInfoResult;
import me.timos.busyboxonrails.result.DownloadProgressEvent;
import me.timos.busyboxonrails.result.EmptyResult;
import me.timos.busyboxonrails.result.IntResult;
import me.timos.model.Tag;
import me.timos.model.TypedClass;
import me.timos.util.SystemUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What Android and the device do around the app, for the tests and StartApp: the device is this
 * machine (its /system/bin and /system/xbin, Debian's busybox), the download server is the stand-in
 * in stubs/, and the host runs the services that the app starts.
 */
public class Host {

    static {
        // The device's arch as Android's JVM names it
        if (System.getProperty("os.arch").equals("amd64")) {
            // Only amd64 is renamed; any other arch name is kept as it is.
            System.setProperty("os.arch", "x86_64");
        }
    }

    /**
     * Path of this machine's busybox, which the tests copy onto the device or serve.
     */
    public static final String BUSYBOX = sh("command -v busybox");
    /** Debian's busybox version, e.g. 1.35.0 */
    public static final String VERSION = sh(BUSYBOX + " | head -n 1").split(" ")[1].substring(1);

    /** The folder that the download server serves. */
    public static File served;

    public static String sh(String script) {
        try {
            // stderr is merged into the output, which is trimmed and returned whatever the exit
            // code; only a failure to start the process or read its output throws.
            Process process = new ProcessBuilder("sh", "-c", script).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes()).trim();
            process.waitFor();
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Empties /system/bin and /system/xbin, then puts Debian's busybox in /system/xbin when installed. */
    public static void device(boolean installed) {
        // Wipes both folders on every call, so a test never sees files that an earlier test left
        // behind.
        sh("rm -rf /system/bin /system/xbin && mkdir -p /system/bin /system/xbin"
                + (installed ? " && cp " + BUSYBOX + " /system/xbin/busybox" : ""));
    }

    /** Serves Debian's busybox as the given version for the device's arch, and a reboot file. */
    public static DownloadServer server(String version) throws Exception {
        served = Files.createTempDirectory("served").toFile();
        // Files are laid out as served/arch/version and served/arch/reboot, with the arch taken
        // from SystemUtils as the app sees it.
        File dir = new File(served, SystemUtils.getArchitecture());
        dir.mkdirs();
        Files.copy(new File(BUSYBOX).toPath(), new File(dir, version).toPath());
        Files.write(new File(dir, "reboot").toPath(), "#!/system/bin/sh\nreboot\n".getBytes());
        // The server starts on the served folder with the test keystore, and the caller must close
        // it.
        return new DownloadServer(served, new File("target/test.jks"), "changeit");
    }

    /** The device's active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the activity that the manifest names for the launcher intent. */
    public static Activity launch() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The activity is found from the manifest rather than named in code, so the test follows
        // whichever launcher activity the app declares.
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume, so it is registered on the bus
        // when this returns.
        return Robolectric.buildActivity(activity, launch).setup().get();
    }

    /** Runs each service that the app started, as Android's service manager would, until none is left. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        // Idling first lets tasks already queued on the main looper start their services before
        // the loop looks for them.
        idle();
        // Services started while another one runs, such as the check started when an operation
        // ends, are picked up in later rounds.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Ion serves a service's request only while the service is among the running ones
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = intent.getComponent();
            // Only the service being run is listed as running.
            shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.singletonList(running));
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            // onHandleIntent runs on the service's worker thread; results come through the main looper
            long deadline = System.currentTimeMillis() + 120000;
            // Polls every 10 ms, running main-looper tasks each time, until the service stops
            // itself; after 120 seconds the test fails.
            while (!shadowOf(controller.get()).isStoppedBySelf()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError(cls.getSimpleName() + " did not end");
                }
                idle();
                Thread.sleep(10);
            }
            // Destroying the service and idling again runs any tasks still queued on the main
            // looper before the next service starts.
            controller.destroy();
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records every event posted on the app's bus from now on. */
    public static Events record() {
        Events events = new Events();
        SbApp.getEventBus().register(events);
        // Registering can deliver the latest produced values at once; clearing drops them so that
        // only later posts are recorded.
        events.all.clear();
        return events;
    }

    public static class Events {
        /**
         * Synchronized because service worker threads may add events while the test thread reads
         * them.
         */
        public final List<Object> all = Collections.synchronizedList(new ArrayList<>());

        public List<Integer> statuses() {
            List<Integer> statuses = new ArrayList<>();
            // Copies the list first, so the loop does not race with adds from other threads.
            for (Object event : new ArrayList<>(all)) {
                if (event instanceof IntResult) {
                    statuses.add(((IntResult) event).getValue());
                }
            }
            return statuses;
        }

        /**
         * Returns the latest recorded event of the type, or null when there is none.
         */
        public <T> T last(Class<T> type) {
            T found = null;
            for (Object event : new ArrayList<>(all)) {
                if (type.isInstance(event)) {
                    found = type.cast(event);
                }
            }
            return found;
        }

        @Subscribe public void on(IntResult e) { all.add(e); }
        @Subscribe public void on(BusyBoxInfoResult e) { all.add(e); }
        @Subscribe public void on(DownloadProgressEvent e) { all.add(e); }
        @Subscribe public void on(EmptyResult e) { all.add(e); }
        @Subscribe public void on(BooleanResult e) { all.add(e); }
        @Subscribe public void on(TypedClass e) { all.add(e); }
        @Subscribe public void on(Tag e) { all.add(e); }
    }
}
