package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.StandInBleDevice;

public class ControlWithDidTest extends EngineTestBase {

    @Test
    public void sendsFlagOneAndHandsOnDataWithoutDid() {
        StandInBleDevice device = login();
        engine.controlDeviceWithDid(DATA, "did".getBytes(), 7);
        waitFor(() -> logged("receive errorCode:GIZ_SDK_SUCCESS sn:7 data:" + DATA_HEX));
        // head, length 34, flag 1, command 0x0093, sn, did length, did, data
        assertEquals("000000032201009300000007" + "0003646964" + DATA_HEX.replace(" ", ""), lastFrameHex(device));
    }
}
