package com.gizwits.gizwifisdk.api;

import org.junit.Test;

import standin.StandInBleDevice;

public class HardwareTest extends EngineTestBase {

    @Test
    public void getDeviceHardwareSendsCommand0013() {
        StandInBleDevice device = login();
        engine.getDeviceHardware();
        waitFor(() -> Utils.bytesToHexString(device.receivedFrames.get(device.receivedFrames.size() - 1), "")
                .equals("0000000303000013"));
    }
}
