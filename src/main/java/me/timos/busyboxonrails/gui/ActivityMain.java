/*
 * Shows the result of the BusyBox check and starts the install. onCreate either restores the last
 * BusyBoxInfo from the saved state or starts a full check. The activity is on the app's event bus
 * only between onResume and onPause, and each @Subscribe handler moves to the UI thread before it
 * touches a view. When an operation ends, the button is enabled again and, unless the operation
 * stopped to ask, a new full check runs, whose results come back through onIntResult and
 * onInfoResult. A stop before using mobile data opens a dialog that restarts the same operation
 * with its flag set to false.
 */
package me.timos.busyboxonrails.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import me.timos.busyboxonrails.R;
import me.timos.busyboxonrails.SbApp;
import me.timos.busyboxonrails.model.BusyBoxInfo;
import me.timos.busyboxonrails.result.BooleanResult;
import me.timos.busyboxonrails.result.BusyBoxInfoResult;
import me.timos.busyboxonrails.result.DownloadProgressEvent;
import me.timos.busyboxonrails.result.EmptyResult;
import me.timos.busyboxonrails.result.IntResult;
import me.timos.busyboxonrails.service.OperationService;
import me.timos.busyboxonrails.service.ServiceBusyBoxCheck;
import me.timos.busyboxonrails.service.ServiceInstall;
import me.timos.holder.KeyValuePair;
import me.timos.holder.ValueHolder;
import me.timos.model.TypedClass;

/**
 * The main screen: the status of the check, the installed busyboxes and the applets not linked,
 * and the install button. Events come from worker threads, so views change on the UI thread.
 */
public class ActivityMain extends Activity {

    private TextView status;
    private TextView info;
    private Button install;
    /**
     * Last info shown; null until a check reports one, and saved with the instance state so a
     * recreated screen needs no new check.
     */
    private BusyBoxInfo busyBoxInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = (TextView) findViewById(R.id.status);
        info = (TextView) findViewById(R.id.info);
        install = (Button) findViewById(R.id.install);
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The true flag turns on the network check; on mobile data the operation stops,
                // and onAskMobileData retries with the class and code carried by the event it
                // receives.
                OperationService.start(ActivityMain.this, ServiceInstall.class, true, 1);
            }
        });
        // A recreated activity reuses the saved info instead of scanning again; only a first start
        // runs the full check.
        if (savedInstanceState != null) {
            showInfo(BusyBoxInfo.restoreFrom(savedInstanceState));
        } else {
            ServiceBusyBoxCheck.startFullCheck(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the running state directly, because an operation-started event posted while the
        // screen was paused never reached it.
        install.setEnabled(!OperationService.isRunning());
        // Registering here and unregistering in onPause means events posted while the screen is
        // paused are not delivered to it.
        SbApp.getEventBus().register(this);
    }

    @Override
    protected void onPause() {
        SbApp.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whatever info is current, and restoreFrom reads it back in onCreate.
        BusyBoxInfo.saveTo(busyBoxInfo, outState);
    }

    private void showInfo(BusyBoxInfo newInfo) {
        // The field is set even for null, so a null result also changes what onSaveInstanceState
        // saves, while the text on screen stays as it was.
        busyBoxInfo = newInfo;
        if (newInfo == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (KeyValuePair<String, String> busybox : newInfo.getInstalledBusyBoxes()) {
            lines.add(getString(R.string.info_installed, busybox.getKey(), busybox.getValue()));
        }
        // For installed ("/system/xbin/busybox", "v1.35.0") and not linked [cat], the text is the
        // installed line, then a second line that lists cat; when nothing is unlinked, that second
        // line is left out.
        List<String> notLinked = new ArrayList<>();
        for (ValueHolder<String> applet : newInfo.getNotLinkedApplets()) {
            notLinked.add(applet.getValue());
        }
        if (!notLinked.isEmpty()) {
            lines.add(getString(R.string.info_not_linked, TextUtils.join(", ", notLinked)));
        }
        info.setText(TextUtils.join("\n", lines));
    }

    @Subscribe
    public void onIntResult(final IntResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The int is an index into the status string array, so every posted value must
                // fall inside that array.
                status.setText(getResources().getStringArray(R.array.status)[result.getValue()]);
            }
        });
    }

    @Subscribe
    public void onInfoResult(final BusyBoxInfoResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfo(result.getInfo());
            }
        });
    }

    @Subscribe
    public void onDownloadProgress(final DownloadProgressEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the resolved progress text, then the bytes so far and the total: 512 of
                // 1024 gives "512/1024".
                status.setText(getString(event.getProgressText()) + " " + event.getDownloaded() + "/" + event.getTotal());
            }
        });
    }

    @Subscribe
    public void onOperationStarted(EmptyResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disabled right away, so the button cannot start a second operation while this
                // one runs.
                install.setEnabled(false);
            }
        });
    }

    /**
     * The operation ended: false when it is done, so the screen checks again; true when it waits
     * for the question that follows.
     */
    @Subscribe
    public void onOperationEnded(final BooleanResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                install.setEnabled(true);
                if (!result.getFlag()) {
                    ServiceBusyBoxCheck.startFullCheck(ActivityMain.this);
                }
            }
        });
    }

    /**
     * The operation stopped before downloading over mobile data: ask, and on yes start it again
     * without the network check.
     */
    @Subscribe
    public void onAskMobileData(final TypedClass typed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(ActivityMain.this)
                        .setMessage(R.string.ask_mobile_data)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Restarts the class and code that the event carries with the flag
                                // false, so the operation goes ahead on mobile data.
                                OperationService.start(ActivityMain.this, typed.getTargetClass(), false, typed.getCode());
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });
    }
}
