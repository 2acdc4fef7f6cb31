/*
 * Checks the BusyBox installed under /system/bin and /system/xbin against the newest manifest and
 * publishes a numeric status. A full check also publishes the binaries, their applets and the
 * applets that are not linked. onHandleIntent needs root; it fetches the manifest list with
 * retries and stores it through saveManifest, or falls back to the stored manifest for this
 * architecture. Each executable busybox is run to read its version, which is compared with
 * manifest.compare and may raise a once-per-version update notification. scheduleUpdates repeats
 * the quick check daily by alarm, and startFullCheck sets the extra that adds the applet analysis.
 */
package me.timos.busyboxonrails.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.google.gson.reflect.TypeToken;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.timos.busyboxonrails.R;
import me.timos.busyboxonrails.SbApp;
import me.timos.busyboxonrails.error.BusyBoxFailure;
import me.timos.busyboxonrails.gui.ActivityMain;
import me.timos.busyboxonrails.model.BusyBoxManifest;
import me.timos.logging.AppLogger;
import me.timos.util.SystemUtils;
import me.timos.error.UnsupportedArchException;
import me.timos.holder.KeyValuePair;
import me.timos.holder.ValueHolder;
import me.timos.model.Tag;

public class ServiceBusyBoxCheck extends IntentService {

    /**
     * Used when the network fetch fails. A stored manifest for another architecture is deleted
     * and, like a missing one, ends in BusyBoxFailure, which onHandleIntent reports as a request
     * to connect to the internet.
     */
    private BusyBoxManifest loadCachedManifest(String arch) throws BusyBoxFailure{
        SharedPreferences preference = getSharedPreferences("settings", Context.MODE_PRIVATE);
        if(preference.contains("manifest")){
            BusyBoxManifest manifest = BusyBoxManifest.fromJsonString(preference.getString("manifest", ""));

            if(!manifest.getArch().equals(arch)){
                SharedPreferences.Editor editor = preference.edit();
                editor.remove("manifest");
                editor.apply();

                throw new BusyBoxFailure();
            }
            return manifest;
        }
        throw new BusyBoxFailure();
    }

    /**
     * Makes up to four attempts 2 seconds apart, since runCount is tested before incrementing. Any
     * exception counts as a failed attempt, including an empty list whose lookup at index -1
     * fails. Only the last manifest in the list is used and stored.
     */
    private BusyBoxManifest fetchManifest(String arch, String path) throws BusyBoxFailure{
        int runCount = 0;
        while(true){
            try {
                List<BusyBoxManifest> manifests = Ion.with(this).load(path).as(new TypeToken<List<BusyBoxManifest>>(){}).get();

                BusyBoxManifest manifest = manifests.get(manifests.size() - 1);
                saveManifest(manifest);

                return manifest;
            } catch (Exception e) {
                AppLogger.error("Network available but unable to load manifest at url " + path + " at run " + runCount, e);
            }
            if(runCount ++ > 2){
                break;
            } else{
                SystemClock.sleep(2000);
            }
        }
        return loadCachedManifest(arch);
    }

    public static void startFullCheck(Context context){
        Intent intent = new Intent(context, ServiceBusyBoxCheck.class);
        intent.putExtra("extra:full_info", true);

        context.startService(intent);
    }

    public ServiceBusyBoxCheck() {
        super("ServiceBusyBoxCheck");
    }

    /**
     * The alarm intent and PendingIntent are rebuilt identically on each call, so cancel matches
     * an alarm set earlier, and FLAG_CANCEL_CURRENT replaces any older PendingIntent. Activating
     * also runs a check at once. The alarm intent has no full_info extra, so scheduled runs are
     * quick checks.
     */
    public static void scheduleUpdates(Context context, boolean active){
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent("action_auto_update", null, context.getApplicationContext(), ServiceBusyBoxCheck.class);
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 0,
                alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if(active){
            // An inexact daily repeat on elapsed time, which does not wake the device; the first
            // alarm comes one day after scheduling.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
            startCheck(context);
        } else{
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Shows at most one notification until saveManifest clears notification_shown for a newer or
     * first manifest.
     */
    private void showUpdateNotification(SbApp app, String newVersion) {
        SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean shown = pref.getBoolean("notification_shown", false);
        if (!shown) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("notification_shown", true);
            editor.apply();

            Intent intentTap = new Intent("action_auto_update", null, app, ActivityMain.class);
            app.showNotification(R.string.app_name, false, getString(R.string.not_new_version, newVersion), intentTap);
        }
    }

    private void saveManifest(BusyBoxManifest newManifest) {
        SharedPreferences pref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if(pref.contains("manifest")){
            BusyBoxManifest oldManifest = BusyBoxManifest.fromJsonString(pref.getString("manifest", ""));
            // Only a strictly newer version clears the flag; an equal version keeps it, so the
            // same update is not announced twice.
            if(newManifest.compare(oldManifest) > 0){
                // A newer version allows the notification again
                editor.remove("notification_shown");
            }
        } else{
            // No manifest stored yet
            editor.remove("notification_shown");
        }
        editor.putString("manifest", newManifest.toJsonString());
        editor.apply();
    }

    public static void startCheck(Context packageContext){
        packageContext.startService(new Intent(packageContext, ServiceBusyBoxCheck.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLogger.debug("Running " + ServiceBusyBoxCheck.class.getSimpleName());
        SbApp app = (SbApp) getApplication();
        // Only startFullCheck sets this; scheduled and plain checks skip the applet analysis and
        // return after the version status.
        boolean obtainInfo = intent.getBooleanExtra("extra:full_info", false);
        // 0: status unknown
        SbApp.getBusyBoxEvents().publishIntResult(0);

        if(RootTools.isAccessGiven()) {
            BusyBoxManifest manifest;
            try {
                String arch = SystemUtils.getArchitecture();
                String manifestPath = SystemUtils.buildArchPath("https://downloads.example/bins/master/bor", "manifest");

                manifest = fetchManifest(arch, manifestPath);
            } catch(BusyBoxFailure failure){
                app.showToast(R.string.msg_connect_internet, Toast.LENGTH_LONG);
                SbApp.getEventBus().post(new Tag());
                return;
            } catch (UnsupportedArchException e) {
                app.showToast(R.string.error_unsupported_arch, Toast.LENGTH_LONG);
                SbApp.getEventBus().post(new Tag());
                return;
            }
            String[] lookupLocs = new String[]{"/system/bin", "/system/xbin"};
            List<KeyValuePair<String,String>> installedBusyBoxes = new ArrayList<>();
            List<ValueHolder<String>> supportedApplets = new ArrayList<>();

            // Each busybox found overwrites status, so after the loop it reflects the last
            // location probed that printed a version.
            int status = 0;
            for(String s: lookupLocs) {
                File busybox = new File(s, "busybox");
                if(busybox.canExecute()){
                    // Runs the binary from its own directory. The version is the second
                    // space-separated token of the output, and at least three tokens are required.
                    // For output X v1.2 Y the token is v1.2, and compare skips the v.
                    String out = SystemUtils.execCommands(s, null, "./busybox");
                    String[] headLine = out.split(" ");

                    if (headLine.length > 2) {
                        String installedVersion = headLine[1];
                        if (obtainInfo && !TextUtils.isEmpty(installedVersion)) {
                            installedBusyBoxes.add(new KeyValuePair<>(busybox.getPath(), installedVersion));
                            // Each listed applet is one output line, and applets from both
                            // binaries go into the same list, so one name can appear twice.
                            out = SystemUtils.execCommands(null, null, busybox.getPath().concat(" --list"));
                            String[] applets = out.split("\n");
                            for (String applet : applets) {
                                supportedApplets.add(new ValueHolder<>(applet));
                            }
                        }
                        if(manifest.compare(installedVersion) > 0){
                            // 4: newer version available
                            status = 4;
                            showUpdateNotification(app, manifest.getVersion());
                        } else{
                            // 5: up to date
                            status = 5;
                        }

                        SbApp.getBusyBoxEvents().publishIntResult(status);
                    } // The rest of else holds the default status
                }
            }

            if(!obtainInfo){
                return;
            }
            // Installed paths are collected to compare against the canonical path of each applet
            // file below.
            List<String> installedBusyBoxPaths = new ArrayList<>();
            for(KeyValuePair<String,String> installed: installedBusyBoxes){
                installedBusyBoxPaths.add(installed.getKey());
            }
            List<ValueHolder<String>> notLinked = new LinkedList<>();

            // Installation files analysis
            if(installedBusyBoxes.isEmpty()){
                // 1: not installed
                status = 1;
            } else{
                for (ValueHolder<String> applet: supportedApplets) {
                    boolean attached = false;
                    for (String lookup : lookupLocs) {
                        // An applet counts as linked when, in either location, an executable
                        // non-empty file with that name resolves through symlinks to an installed
                        // busybox path. An IOException while resolving skips that location.
                        File f = new File(lookup, applet.getValue());
                        if(!f.canExecute()){
                            continue;
                        }
                        try {
                            if(installedBusyBoxPaths.contains(f.getCanonicalPath()) && f.length() > 0){
                                attached = true;
                                break;
                            }
                        } catch (IOException e) {
                        }
                    }
                    if(!attached){
                        notLinked.add(applet);
                    }
                }

                // status is 4 here only when the last binary probed was older than the manifest;
                // in that case it is published unchanged instead of 2 or 3.
                if(status != 4) // A pending update takes priority
                if(notLinked.isEmpty()){
                    // 3: installed and linked
                    status = 3;
                } else{
                    // 2: applets not linked
                    status = 2;
                }
            }

            SbApp.getBusyBoxEvents().publishIntResult(status);
            // Published only on full checks, after the final status.
            SbApp.getBusyBoxEvents().publishInfo(installedBusyBoxes, supportedApplets, notLinked);
        } else{
            app.showToast(R.string.msg_root_na, Toast.LENGTH_LONG);
            // Tag is posted on every early end (no root, no manifest or unsupported architecture)
            // so listeners can stop waiting; a completed check ends with the published status
            // instead.
            SbApp.getEventBus().post(new Tag());
        }
    }

}
