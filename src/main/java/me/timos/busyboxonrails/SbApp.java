/*
 * Application subclass that builds process-wide state in onCreate. It turns off RootTools debug
 * output, sets up buffered logging, creates a Handler on the main thread and an Otto bus that does
 * no thread checking, then registers the shared BusyBoxEvents producer on that bus. Static
 * accessors give other code the bus, the events holder and a Gson created on first use.
 * getEventBus returns null until onCreate has run. Instance helpers show toasts through the
 * Handler, post notifications and read the package version name.
 */
package me.timos.busyboxonrails;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.stericson.RootTools.RootTools;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.gson.Gson;

import me.timos.logging.AppLogger;
import me.timos.logging.LoggingConfig;
import me.timos.busyboxonrails.result.event.BusyBoxEvents;
import me.timos.logging.model.LogTarget;
import me.timos.logging.model.ReportMode;

public class SbApp extends Application {

    /**
     * Assigned only in onCreate, so it is null before the application starts.
     */
    private static Bus eventBus;
    /**
     * Created when the class loads, before the bus exists. onCreate registers it as a producer
     * once the bus is built.
     */
    private static BusyBoxEvents busyBoxEvents = new BusyBoxEvents();
    private static Gson gson;

    public static Bus getEventBus() {
        return eventBus;
    }

    public static BusyBoxEvents getBusyBoxEvents() {
        return busyBoxEvents;
    }

    /**
     * Created on the first call and reused after that. There is no synchronization around the
     * check.
     */
    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * Created in onCreate, which runs on the main thread, so Runnables posted here run on that
     * thread.
     */
    private Handler handler;
    /**
     * Kept across calls: later messages update its text and duration instead of creating a new
     * Toast.
     */
    private Toast toast;

    /**
     * Sends output to an in-memory buffer of 65536 characters with reporting off. init is called
     * last, after every setter has run.
     */
    private void configureLogging() {
        LoggingConfig.setReportMode(ReportMode.NONE);
        LoggingConfig.setLogTarget(LogTarget.BUFFER);
        LoggingConfig.setBufferCapacity(65536);
        LoggingConfig.setTag("SIMPLE_BUSYBOX");
        LoggingConfig.setEnabled(true);
        LoggingConfig.init(this);
    }

    /**
     * Resolves the string resource and hands it to the String overload. Any exception, such as an
     * unknown resource id, is swallowed, so no toast appears.
     */
    public void showToast(final int message, final int duration) {
        try {
            this.showToast(getString(message), duration);
        } catch (Exception e) {
        }
    }

    public void showNotification(int id, boolean persistent, String message, Intent intent) {
        // PendingIntent over an empty Intent. It is the placeholder content intent and the delete
        // intent when the caller gives no target.
        final PendingIntent dummyIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(message);
        builder.setTicker(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setSmallIcon(android.R.drawable.ic_menu_info_details);
        builder.setContentIntent(dummyIntent);
        builder.setDeleteIntent(dummyIntent);
        // A persistent notification is ongoing, so the user cannot swipe it away.
        builder.setOngoing(persistent);
        // A real target replaces the placeholder content intent and makes the notification dismiss
        // itself when tapped.
        if (intent != null) {
            builder.setAutoCancel(true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    public void showToast(final String message, final int duration) {
        // Runs on the main-thread handler so background callers can show toasts. handler is set in
        // onCreate, so this needs onCreate to have run first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(SbApp.this, message, duration);
                } else {
                    toast.setText(message);
                    toast.setDuration(duration);
                }
                toast.show();
            }
        });
    }

    /**
     * Logs the failure and returns an empty string when the package lookup fails.
     */
    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.log("Cannot get version", e);
            return "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RootTools.debugMode = false;
        this.configureLogging();
        this.handler = new Handler();
        // The bus must exist before registration. ThreadEnforcer.ANY lets worker threads post
        // results directly.
        eventBus = new Bus(ThreadEnforcer.ANY);
        // Registering the producer lets new subscribers at once receive the latest values from its
        // @Produce methods.
        eventBus.register(busyBoxEvents);
    }

}
