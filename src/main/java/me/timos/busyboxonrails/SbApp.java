package me.timos.busyboxonrails;

import a.a.a.d;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.y;
import android.widget.Toast;

import com.google.a.e;

import me.timos.logging.AppLogger;
import me.timos.logging.LoggingConfig;
import me.timos.busyboxonrails.result.event.BusyBoxEvents;
import me.timos.logging.model.LogTarget;
import me.timos.logging.model.ReportMode;

public class SbApp extends Application {

    /**
     * Set in onCreate; getEventBus returns null before that.
     */
    private static d eventBus;
    private static BusyBoxEvents busyBoxEvents = new BusyBoxEvents();
    private static e gson;

    public static d getEventBus() {
        return eventBus;
    }

    public static BusyBoxEvents getBusyBoxEvents() {
        return busyBoxEvents;
    }

    public static e getGson() {
        if (gson == null) {
            gson = new e();
        }
        return gson;
    }

    private Handler handler;
    private Toast toast;

    /**
     * Logs go to an in-memory buffer of 65536 characters with reporting off; init runs after all
     * settings are made.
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
     * Exceptions are swallowed, so an id that is not a string resource shows nothing.
     */
    public void showToast(final int message, final int duration) {
        try {
            this.showToast(getString(message), duration);
        } catch (Exception e) {
        }
    }

    public void showNotification(int id, boolean persistent, String message, Intent intent) {
        final PendingIntent dummyIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        final y.d builder = new y.d(this);
        builder.a(getString(R.string.app_name));
        builder.b(message);
        builder.c(message);
        builder.a(new y.c().a(message));
        builder.a(android.R.drawable.ic_menu_info_details);
        builder.a(dummyIntent);
        builder.b(dummyIntent);
        builder.a(persistent);
        if (intent != null) {
            builder.b(true);
            builder.a(PendingIntent.getActivity(this, 0, intent, 0));
        }
        final Notification notification = builder.a();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
    }

    /**
     * Posted through handler so the toast runs on the thread that created it; one Toast is reused,
     * so a new message replaces the current one instead of queuing.
     */
    public void showToast(final String message, final int duration) {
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
     * Returns an empty string when the package info cannot be found.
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
        com.b.a.a_2.b = false;
        this.configureLogging();
        // Created in onCreate, which runs on the main thread, so posts land there.
        this.handler = new Handler();
        eventBus = d.a(this);
        eventBus.a(busyBoxEvents);
    }

}
