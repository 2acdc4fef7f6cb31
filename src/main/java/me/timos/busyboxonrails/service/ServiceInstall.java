/*
 * Copies a downloaded busybox into /system/xbin and creates its applet symlinks with root shell
 * commands. Once inside the try, it probes that xbin is writable, copies and chmods the binary,
 * compares the CRCs of the source and the copy, then installs the links and lists any applet still
 * without a file. Each failure throws, and the finally block puts /system back to read-only.
 */
package me.timos.busyboxonrails.service;

import java.io.File;

import me.timos.busyboxonrails.error.BusyBoxErrorException;
import me.timos.busyboxonrails.error.BusyBoxException;
import me.timos.busyboxonrails.error.BusyBoxMessageException;
import me.timos.util.SystemUtils;

/**
 * Installs the downloaded busybox in /system/xbin and links its applets there, through the root
 * shell, with /system read-write meanwhile.
 */
public class ServiceInstall extends OperationService {

    private static final String XBIN = "/system/xbin";
    private static final String XBIN_BUSYBOX = XBIN + "/busybox";

    @Override
    protected void installFiles(File busybox, File reboot) throws BusyBoxException, BusyBoxErrorException, BusyBoxMessageException {
        SystemUtils.execCommands(null, null, "mount -o remount,rw /system");
        try {
            // Writes and then removes a marker file; only the exact output "ok" shows that xbin
            // took the write, so a failed remount stops here before any copy.
            if (!SystemUtils.execCommands(null, null, "touch " + XBIN + "/.rw && rm " + XBIN + "/.rw && echo ok").equals("ok")) {
                throw new BusyBoxException();
            }
            String out = SystemUtils.execCommands(null, null, "cp " + busybox.getPath() + " " + XBIN_BUSYBOX, "chmod 0755 " + XBIN_BUSYBOX);
            if (SystemUtils.computeCrc(new File(XBIN_BUSYBOX)) != SystemUtils.computeCrc(busybox)) {
                throw new BusyBoxErrorException(out);
            }
            // Lists each applet that still has no link once busybox has made them
            String missing = SystemUtils.execCommands(null, null, XBIN_BUSYBOX + " --install -s " + XBIN,
                    "for a in $(" + XBIN_BUSYBOX + " --list); do [ -e " + XBIN + "/$a ] || echo $a; done");
            if (!missing.isEmpty()) {
                throw new BusyBoxMessageException(missing);
            }
        } finally {
            SystemUtils.execCommands(null, null, "mount -o remount,ro /system");
        }
    }
}
