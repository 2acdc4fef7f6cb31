/*
 * Base for background services that download the busybox and reboot binaries named by the stored
 * manifest and hand them to a subclass's installFiles. Each intent carries an operation number and
 * a network flag. onHandleIntent reads the manifest saved by ServiceBusyBoxCheck, downloads both
 * files through downloadFile, and turns each failure into a toast. Event-bus listeners see an
 * EmptyResult when a start is requested. When the service is destroyed they see a BooleanResult,
 * followed by a retry token if a download was held back on mobile data. The static running flag
 * spans that window.
 */
package me.timos.busyboxonrails.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.ExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import me.timos.busyboxonrails.R;
import me.timos.busyboxonrails.SbApp;
import me.timos.busyboxonrails.error.BusyBoxCauseException;
import me.timos.busyboxonrails.error.BusyBoxDetailException;
import me.timos.busyboxonrails.error.BusyBoxErrorException;
import me.timos.busyboxonrails.error.BusyBoxException;
import me.timos.busyboxonrails.error.BusyBoxMessageException;
import me.timos.busyboxonrails.result.BooleanResult;
import me.timos.busyboxonrails.result.DownloadProgressEvent;
import me.timos.busyboxonrails.result.EmptyResult;
import me.timos.busyboxonrails.model.BusyBoxManifest;
import me.timos.logging.AppLogger;
import me.timos.util.SystemUtils;
import me.timos.error.ExecException;
import me.timos.error.LoadException;
import me.timos.error.UnsupportedArchException;
import me.timos.model.TypedClass;

public abstract class OperationService extends IntentService {

    /**
     * Copied from each intent; when true, downloads are refused while on mobile data.
     */
    private boolean checkNetwork;
    protected int operation;
    /**
     * Set when a download was refused on mobile data, and kept until onDestroy posts it so the
     * operation can be offered again.
     */
    private Object pendingEvent;
    protected SbApp app;
    /**
     * Static so screens can call isRunning without a service instance; it is true from the first
     * onStartCommand until onDestroy.
     */
    private static boolean running = false;

    public OperationService(){
        super("ServiceOperation");
    }

    // Installs the downloaded busybox and reboot files
    protected abstract void installFiles(File busybox, File reboot) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, BusyBoxException, BusyBoxMessageException, BusyBoxDetailException, BusyBoxCauseException, BusyBoxErrorException;

    /**
     * Returns the cached file under the app's files directory when its CRC already matches
     * checksum. Otherwise it removes the file, downloads it again with retries, and checks the CRC
     * once more. Failures map to exceptions that onHandleIntent turns into messages: ExecException
     * for low space, LoadException for mobile data, and BusyBoxCauseException for a bad checksum
     * after download.
     */
    private File downloadFile(final int progressText, String name, String filename, long checksum) throws InterruptedException, ExecutionException, BusyBoxCauseException, LoadException, ExecException {
        File path = new File(getFilesDir(), name);

        if(!path.exists() || checksum != SystemUtils.computeCrc(path)){
            // 5242880 bytes is 5 MiB, the free space required on the files directory's volume
            // before downloading.
            if(path.getParentFile().getFreeSpace() < 5242880L){
                throw new ExecException();
            } else if(checkNetwork && SystemUtils.isOnMobileData(this)){
                throw new LoadException();
            }else {
                SystemUtils.execCommands(null, null, "rm -r ".concat(path.getPath()), "rm -rf ".concat(path.getPath()));

                int tryNo = 0;
                String url;
                try {
                    url = SystemUtils.buildArchPath("https://downloads.example/bins/master/bor", filename);
                } catch (UnsupportedArchException e) {
                    return null;
                }
                // tryNo counts failures and -1 marks success. The test uses the value before
                // incrementing, so failures at 0, 1 and 2 wait 2 seconds and retry, and the fourth
                // failure is rethrown, for at most four attempts.
                do{
                    try {
                        Ion.with(this)
                                .load(url).progress(new ProgressCallback() {

                                    @Override
                                    public void onProgress(long downloaded, long total){
                                        // Reports bytes so far together with the string resource
                                        // naming which file is downloading, so one progress
                                        // display can serve both downloads.
                                        SbApp.getEventBus().post(new DownloadProgressEvent(progressText, downloaded, total));
                                    }
                                }).write(path).get();

                        tryNo = -1;
                    } catch (final Exception e) {
                        if(tryNo ++ > 2) throw e;
                        else{
                            SystemClock.sleep(2000);
                        }
                    }
                } while(tryNo != -1);

                // A download that completed but does not match the manifest checksum is treated as
                // a write failure.
                if(path.exists() && checksum == SystemUtils.computeCrc(path)){
                	return path;
                } else{
                	throw new BusyBoxCauseException();
                }
            }
        } else return path;
    }

    /**
     * serviceClass must be a concrete subclass; an operation of 0 makes onHandleIntent throw.
     */
    public static void start(Context context, Class serviceClass, boolean checkNetwork, int operation){
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("extra:check_network", checkNetwork);
        intent.putExtra("extra:operation", operation);
        context.startService(intent);
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;

        // With no pending event, a BooleanResult built with no argument is posted. Otherwise a
        // true result is followed by the TypedClass, so listeners can rerun the same operation on
        // the same service class.
        if(pendingEvent == null) {
            SbApp.getEventBus().post(new BooleanResult());
        } else{
            SbApp.getEventBus().post(new BooleanResult(true));
            SbApp.getEventBus().post(pendingEvent);

            pendingEvent = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing network extra defaults to checking, so downloads are refused on mobile data
        // unless a caller asks otherwise.
        checkNetwork = intent.getBooleanExtra("extra:check_network", true);
        operation = intent.getIntExtra("extra:operation", 0);
        app = (SbApp) getApplication();
        if(operation != 0){
            SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
            BusyBoxManifest manifest = BusyBoxManifest.fromJsonString(preferences.getString("manifest", ""));
            // The stored manifest must match this device's architecture; otherwise nothing is
            // downloaded and no message is shown.
            if(!manifest.getArch().equals(SystemUtils.getArchitecture())){
                return;
            }
            String version = manifest.getVersion();
            try {
                // Arguments are evaluated left to right, so busybox downloads first. If that
                // download throws, reboot is not downloaded and installFiles is not called.
                installFiles(downloadFile(R.string.progress_downloading_busybox, "busybox", version, manifest.getBusyBoxChecksum()),
                        downloadFile(R.string.progress_downloading_reboot, "reboot", "reboot", manifest.getRebootChecksum()));
            } catch (BusyBoxCauseException e) {
                app.showToast(R.string.error_writing_file, Toast.LENGTH_LONG);
                AppLogger.error("Error writing file to internal storage", e);
            } catch (BusyBoxErrorException e) {
                app.showToast(R.string.error_write_busybox_to_xbin, Toast.LENGTH_LONG);
                AppLogger.warn("ERROR WRITE BUSYBOX TO /system/xbin\n" + e.getMessage());
            } catch (BusyBoxException e) {
                app.showToast(R.string.error_mount_rw, Toast.LENGTH_LONG);
                AppLogger.warn("ERROR MOUNT");
            } catch (BusyBoxDetailException e) {
                app.showToast(R.string.error_write_recovery_data, Toast.LENGTH_LONG);
                AppLogger.warn("Error writing file to cache storage\n" + e.getMessage());
            } catch (InvalidKeySpecException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | CertificateException | InvalidAlgorithmParameterException | NoSuchPaddingException | IOException e) {
                app.showToast(R.string.error_sign_zip, Toast.LENGTH_LONG);
                AppLogger.error("ERROR SIGNING RECOVERY ZIP", e);
            } catch (BusyBoxMessageException e) {
                app.showToast(R.string.error_applets, Toast.LENGTH_LONG);
                AppLogger.warn("FAILED creating applets \n" + e.getMessage());
            } catch (ExecutionException | InterruptedException e) {
                app.showToast(R.string.error_download_file, Toast.LENGTH_LONG);
                AppLogger.error("Error downloading file", e);
            } catch (ExecException e) {
                app.showToast(R.string.error_no_free_space, Toast.LENGTH_LONG);
            } catch (LoadException e) {
                // Not treated as an error: the operation and this service's class are remembered
                // and posted in onDestroy.
                pendingEvent = new TypedClass(operation, getClass());
            }
        } else {
            throw new IllegalStateException("Intent extra operation must be set");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued for onHandleIntent,
        // so listeners learn of the start at once.
        running = true;
        SbApp.getEventBus().post(new EmptyResult());
        return super.onStartCommand(intent, flags, startId);
    }
}
