/*
 * Checks three login outcomes: success, refusal when the device hands out a passcode one byte
 * short, and a connect timeout when the device never brings the link up.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.StandInBleDevice;

public class LoginTest extends EngineTestBase {

    @Test
    public void logsInOrReportsRefusalAndConnectTimeout() {
        StandInBleDevice device = login();
        assertTrue(engine.isConnected());

        engine.disconnectDevice();
        device.handsOutWrongPasscode = true;
        engine.connectDevice(MAC, false);
        waitFor(() -> logged("connect result:GIZ_SDK_CONNECTION_REFUSED"));
        assertFalse(engine.isConnected());

        device.refusesConnection = true;
        engine.connectDevice(MAC, false);
        // Steps of 500 ms let the connect timeout run out on the looper clock.
        waitFor(() -> logged("connect result:GIZ_SDK_CONNECTION_TIMEOUT"), 500);
        assertFalse(engine.isConnected());
    }
}
