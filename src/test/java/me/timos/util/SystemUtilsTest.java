/*
 * Tests the SystemUtils helpers on Robolectric and on this machine: the CRC32 of a file, styling
 * the text between delimiters, architecture names from os.arch with their cached value, shell
 * commands, component enabling, copying a raw resource into a zip, mobile-data detection and
 * nthPrime. The architecture test clears the private static arch cache through reflection and
 * restores os.arch afterwards, since both outlive the test.
 */
package me.timos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import me.timos.busyboxonrails.Host;
import me.timos.busyboxonrails.receiver.ReceiverBootCompleted;
import me.timos.error.UnsupportedArchException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {

    @Test
    public void crcOfAFileAndMinusOneWhenMissing() throws Exception {
        File file = File.createTempFile("crc", null);
        Files.write(file.toPath(), "123456789".getBytes());
        // 0xCBF43926 is the standard CRC-32 check value for the ASCII string 123456789.
        assertEquals(0xCBF43926L, SystemUtils.computeCrc(file));
        file.delete();
        // After the file is deleted, the result is -1 rather than an exception.
        assertEquals(-1, SystemUtils.computeCrc(file));
    }

    @Test
    public void styleBetweenStylesAndDropsTheDelimitersOrLeavesTheText() {
        // The text between the two * gets the span and both * are dropped: in "a *b* c" the b
        // lands at index 2 once the first * is gone, so the span covers 2 to 3.
        Spanned styled = (Spanned) SystemUtils.styleBetween("a *b* c", "*", new StyleSpan(1));
        assertEquals("a b c", styled.toString());
        StyleSpan span = styled.getSpans(0, styled.length(), StyleSpan.class)[0];
        assertEquals(2, styled.getSpanStart(span));
        assertEquals(3, styled.getSpanEnd(span));
        String plain = "a *b c";
        // With an unpaired delimiter, the very same String object comes back unstyled.
        assertSame(plain, SystemUtils.styleBetween(plain, "*"));
    }

    @Test
    public void architectureNamesAndArchPaths() throws Exception {
        // arch holds the first detected name, so it is cleared before each os.arch value;
        // otherwise the first result would stick.
        Field cached = SystemUtils.class.getDeclaredField("arch");
        cached.setAccessible(true);
        String deviceArch = System.getProperty("os.arch");
        // Each pair is an os.arch value and the expected name; mips has no name and gives null.
        String[][] names = {{"aarch64", "armv8"}, {"armv7l", "armv7"}, {"x86_64", "x86"}, {"mips", null}};
        try {
            for (String[] name : names) {
                cached.set(null, null);
                System.setProperty("os.arch", name[0]);
                assertEquals(name[1], SystemUtils.getArchitecture());
            }
            // After the loop, os.arch is mips and the cache is null, so building a path finds no
            // architecture and throws.
            assertThrows(UnsupportedArchException.class, () -> SystemUtils.buildArchPath("bin", "tool"));
            System.setProperty("os.arch", "aarch64");
            // The cache is still null from mips, so aarch64 is detected fresh without another
            // reset and yields bin/armv8/tool.
            assertEquals("bin/armv8/tool", SystemUtils.buildArchPath("bin", "tool"));
        } finally {
            // finally restores both, so later tests see this machine's real architecture.
            cached.set(null, null);
            System.setProperty("os.arch", deviceArch);
        }
    }

    @Test
    public void commandsRunInTheirFolderWithTheOutputLinesJoined() {
        // The first argument is the working folder, and the output lines are joined with \n and no
        // trailing newline, so pwd gives /tmp.
        assertEquals("/tmp\ntwo", SystemUtils.execCommands("/tmp", null, "pwd", "echo two"));
        // A command with no output gives the empty string.
        assertEquals("", SystemUtils.execCommands(null, 2000, "true"));
    }

    @Test
    public void componentEnabledSetting() {
        Context context = Host.app();
        ComponentName receiver = new ComponentName(context, ReceiverBootCompleted.class);
        SystemUtils.setComponentEnabled(context, ReceiverBootCompleted.class, false);
        // An explicit disabled or enabled state is recorded, not the default one.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(receiver));
        SystemUtils.setComponentEnabled(context, ReceiverBootCompleted.class, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void rawResourceGoesIntoTheZip() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // This raw resource comes with the Android framework, so the test needs no resource of
            // the app's own.
            SystemUtils.addRawResourceToZip(Host.app(), out, android.R.raw.loaderror, "page.html");
        }
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        ZipEntry entry = in.getNextEntry();
        assertEquals("page.html", entry.getName());
        // The zip entry must hold exactly the resource's bytes.
        assertArrayEquals(Host.app().getResources().openRawResource(android.R.raw.loaderror).readAllBytes(), in.readAllBytes());
    }

    @Test
    public void mobileDataOnlyWhenTheActiveNetworkIsMobile() {
        Host.network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(SystemUtils.isOnMobileData(Host.app()));
        Host.network(ConnectivityManager.TYPE_WIFI);
        assertFalse(SystemUtils.isOnMobileData(Host.app()));
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no active network at all counts as not on mobile data, rather than failing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(SystemUtils.isOnMobileData(Host.app()));
    }

    @Test
    public void nthPrimeCountsThePrimes() {
        int n = 0;
        // Finds the first 1000 primes by trial division up to the square root and checks each
        // against nthPrime, which counts from 1: nthPrime(1) is 2.
        for (int k = 2; n < 1000; k++) {
            boolean prime = true;
            for (int d = 2; d * d <= k && prime; d++) {
                prime = k % d != 0;
            }
            if (prime) {
                assertEquals(k, SystemUtils.nthPrime(++n));
            }
        }
    }
}
