/*
 * Checks fetching a passcode. The device's 16 bytes come back as hex and the link is dropped
 * afterwards. An unknown MAC gets a not-found result.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import standin.StandInBleDevice;

public class PasscodeTest extends EngineTestBase {

    @Test
    public void fetchesPasscodeAndDropsLinkOrReportsUnknownMac() {
        StandInBleDevice device = scanDevice();
        // A lower-case MAC is still expected to match the scanned device.
        engine.connectDevice(MAC.toLowerCase(), true);
        waitFor(() -> logged("passcode result:GIZ_SDK_SUCCESS passcode:" + Utils.bytesToHexString(PASSCODE, "") + " mac:" + MAC));
        assertEquals(Utils.bytesToHexString(PASSCODE, ""), engine.getPasscodeStr());
        assertFalse(engine.isConnected());
        assertFalse(shadowOf(device.getGatt()).isConnected());

        // a MAC that the scan has not found is not the device connected before
        engine.connectDevice("FFEEDDCCBBAA", true);
        waitFor(() -> logged("passcode result:GIZ_OPENAPI_DEVICE_NOT_FOUND"));
    }
}
