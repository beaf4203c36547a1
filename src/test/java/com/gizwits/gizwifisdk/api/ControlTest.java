package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.StandInBleDevice;

public class ControlTest extends EngineTestBase {

    @Test
    public void sendsSnAndDataAndHandsReplyOnOrReportsTimeout() {
        StandInBleDevice device = login();
        engine.controlDeviceWithOutDid(DATA, 5);
        waitFor(() -> logged("device " + MAC + " receive errorCode:GIZ_SDK_SUCCESS sn:5 data:" + DATA_HEX));
        // head, length 29, flag 0, command 0x0093, sn, data: 34 bytes in two packets
        assertEquals("000000031D00009300000005" + DATA_HEX.replace(" ", ""),
                Utils.bytesToHexString(device.receivedFrames.get(device.receivedFrames.size() - 1), ""));

        device.silentAfterLogin = true;
        engine.controlDeviceWithOutDid(DATA, 6);
        waitFor(() -> logged("receive errorCode:GIZ_SDK_REQUEST_TIMEOUT sn:6"), 500);
    }
}
