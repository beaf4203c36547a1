/*
 * Checks two engine helpers directly. One reads the MAC and product key from an advert record. The
 * other keeps a MAC filter list in step with a device's online state.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChannelEngineTest {

    private static final String PRODUCT_KEY = "00112233445566778899aabbccddeeff";

    @Test
    public void getProductKeyReadsMacAndListedKeyFromPaddedRecord() {
        // The two structures take 26 bytes, padded with zeros to 31. The length 07 covers the FF
        // type byte plus the 6-byte MAC, and 0x11 (17) covers the type byte plus the 16-byte key.
        byte[] record = new byte[31];
        byte[] structures = Utils.hexStringToBytes("07FFA1B2C3D4E5F6" + "11FF" + PRODUCT_KEY);
        System.arraycopy(structures, 0, record, 0, structures.length);

        BluetoothChannelEngine engine = new BluetoothChannelEngine();
        engine.setFilterPkList(PRODUCT_KEY);
        Map<String, String> result = engine.getProductKey(record);
        assertEquals("A1B2C3D4E5F6", result.get("mac"));
        assertEquals(PRODUCT_KEY, result.get("productKey"));

        // An engine without the key in its filter list is expected to report the MAC alone.
        Map<String, String> unlisted = new BluetoothChannelEngine().getProductKey(record);
        assertEquals(Collections.singletonMap("mac", "A1B2C3D4E5F6"), unlisted);

        // The length byte 0x14 claims 20 bytes but only three follow, so no result is expected.
        assertNull(engine.getProductKey(Utils.hexStringToBytes("14FFA1B2")));
    }

    @Test
    public void setFilterMacListListsOfflineMacOnceAndTakesItOffOnline() {
        BluetoothChannelEngine engine = new BluetoothChannelEngine();
        GizWifiDevice device = new GizWifiDevice();
        device.setMacAddress("A1B2C3D4E5F6");
        device.setNetStatus(GizWifiDeviceNetStatus.GizDeviceOffline);
        // Added twice while offline, the MAC is still expected in the list only once.
        engine.setFilterMacList(device);
        engine.setFilterMacList(device);
        assertEquals(Collections.singletonList("A1B2C3D4E5F6"), engine.getFilterMacList());

        device.setNetStatus(GizWifiDeviceNetStatus.GizDeviceOnline);
        engine.setFilterMacList(device);
        assertTrue(engine.getFilterMacList().isEmpty());
    }
}
