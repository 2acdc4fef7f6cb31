/*
 * Checks the model and holder types: BusyBoxManifest parsing from JSON and its version comparison,
 * BusyBoxInfo saved to and restored from a Bundle, and KeyValuePair and ValueHolder equality and
 * hashing. Each test builds its inputs inline and shares no state with the others.
 */
package me.timos.busyboxonrails.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import me.timos.holder.KeyValuePair;
import me.timos.holder.ValueHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void manifestFromJsonWithHexChecksums() {
        // Checksums arrive as hex strings: "cbf43926" parses to 0xCBF43926, which is above the int
        // range and so must be held as a long, and "ff" parses to 255.
        BusyBoxManifest manifest = BusyBoxManifest.fromJsonString(
                "{\"version\":\"1.35.0\",\"arch\":\"x86\",\"busybox_checksum\":\"cbf43926\",\"reboot_checksum\":\"ff\"}");
        assertEquals("1.35.0", manifest.getVersion());
        assertEquals("x86", manifest.getArch());
        assertEquals(0xCBF43926L, manifest.getBusyBoxChecksum());
        assertEquals(255, manifest.getRebootChecksum());
        // Writing the manifest back with toJsonString and parsing it again must give the same
        // checksum value.
        assertEquals(0xCBF43926L, BusyBoxManifest.fromJsonString(manifest.toJsonString()).getBusyBoxChecksum());
    }

    @Test
    public void manifestComparesVersionsPartByPart() {
        BusyBoxManifest manifest = BusyBoxManifest.fromJsonString("{\"version\":\"1.35.0\"}");
        assertEquals(0, manifest.compare("v1.35.0"));
        // Parts compare as numbers, not text: 1.35.0 against 1.9.2 gives 1 because 35 > 9, though
        // "35" sorts before "9" as a string.
        assertEquals(1, manifest.compare("v1.9.2"));
        assertEquals(-1, manifest.compare("1.36.0"));
        assertEquals(1, manifest.compare("1.35"));
        assertEquals(-1, manifest.compare("1.35.0.1"));
        // The overload that takes another manifest compares by its version: 1.35.0 against 2.0.0
        // gives -1.
        assertEquals(-1, manifest.compare(BusyBoxManifest.fromJsonString("{\"version\":\"2.0.0\"}")));
    }

    @Test
    public void infoThroughABundle() {
        BusyBoxInfo info = new BusyBoxInfo(Collections.singletonList(new KeyValuePair<>("/system/xbin/busybox", "v1.35.0")),
                Arrays.asList(new ValueHolder<>("ls"), new ValueHolder<>("cat")), Collections.singletonList(new ValueHolder<>("cat")));
        Bundle state = new Bundle();
        BusyBoxInfo.saveTo(info, state);
        BusyBoxInfo restored = BusyBoxInfo.restoreFrom(state);
        // These list comparisons hold only because KeyValuePair and ValueHolder compare by value,
        // as the last test checks.
        assertEquals(info.getInstalledBusyBoxes(), restored.getInstalledBusyBoxes());
        assertEquals(info.getSupportedApplets(), restored.getSupportedApplets());
        assertEquals(info.getNotLinkedApplets(), restored.getNotLinkedApplets());

        Bundle empty = new Bundle();
        // Saving a null info leaves nothing to restore, and restoreFrom then gives null rather
        // than an empty info.
        BusyBoxInfo.saveTo(null, empty);
        assertNull(BusyBoxInfo.restoreFrom(empty));
    }

    @Test
    public void holdersEqualByValueInHashSetsAndNotOtherTypes() {
        assertTrue(new KeyValuePair<>("a", "1").equals(new KeyValuePair<>("a", "1")));
        assertFalse(new KeyValuePair<>("a", "1").equals(new KeyValuePair<>("a", "2")));
        assertTrue(new ValueHolder<>("a").equals(new ValueHolder<>("a")));
        assertFalse(new ValueHolder<>("a").equals(new ValueHolder<>("b")));
        // equals must return false for another type or for null, not throw.
        assertFalse(new KeyValuePair<>("a", "1").equals("a"));
        assertFalse(new ValueHolder<>("a").equals(null));
        // A HashSet lookup also needs hashCode to agree with equals; equals alone is not enough.
        assertTrue(new HashSet<>(Collections.singleton(new KeyValuePair<>("a", "1"))).contains(new KeyValuePair<>("a", "1")));
        assertTrue(new HashSet<>(Collections.singleton(new ValueHolder<>("a"))).contains(new ValueHolder<>("a")));
    }
}
