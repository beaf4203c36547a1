/*
 * Checks scan filtering. Of three advertising devices, only the one with a name and a listed
 * product key is kept. It appears both in the engine's search list and as an online entry in the
 * SDK's device list.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import standin.StandInBleDevice;

public class ScanTest extends EngineTestBase {

    @Test
    public void keepsOnlyNamedDeviceWithListedProductKey() {
        // One device has a product key not in the list, and the next has no name.
        new StandInBleDevice("11:22:33:44:55:66", "other-lamp", "ffeeddccbbaa99887766554433221100", PASSCODE);
        new StandInBleDevice("66:55:44:33:22:11", null, PRODUCT_KEY, PASSCODE);
        scanDevice();

        List<? extends Map<String, String>> found = engine.getBindSearchDeviceList(false);
        assertEquals(1, found.size());
        assertEquals(MAC, found.get(0).get("mac"));
        assertEquals(PRODUCT_KEY, found.get(0).get("productKey"));
        GizWifiDevice device = SDKEventManager.getInstance().getBleDeviceList().get(0);
        assertEquals(MAC, device.getMacAddress());
        assertEquals(GizWifiDeviceNetStatus.GizDeviceOnline, device.getNetStatus());
    }
}
