/*
 * Checks the hardware query frame: head, length 3, flag 0 and command 0x0013, with no sn or data.
 */
package com.gizwits.gizwifisdk.api;

import org.junit.Test;

import standin.StandInBleDevice;

public class HardwareTest extends EngineTestBase {

    @Test
    public void getDeviceHardwareSendsCommand0013() {
        StandInBleDevice device = login();
        engine.getDeviceHardware();
        waitFor(() -> lastFrameHex(device).equals("0000000303000013"));
    }
}
