/*
 * Checks a control that carries a did. Flag 1, a two-byte did length and the did go out, and only
 * the data is expected back in the log.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import standin.StandInBleDevice;

public class ControlWithDidTest extends EngineTestBase {

    @Test
    public void sendsFlagOneAndHandsOnDataWithoutDid() {
        StandInBleDevice device = login();
        // The length works out as 34 = flag 1 + command 2 + sn 4 + did length 2 + did 3 + data 22.
        engine.controlDeviceWithDid(DATA, "did".getBytes(), 7);
        waitFor(() -> logged("receive errorCode:GIZ_SDK_SUCCESS sn:7 data:" + DATA_HEX));
        // head, length 34, flag 1, command 0x0093, sn, did length, did, data
        assertEquals("000000032201009300000007" + "0003646964" + DATA_HEX.replace(" ", ""), lastFrameHex(device));

        // a did length of 128 or more
        byte[] did = new byte[130];
        Arrays.fill(did, (byte) 'd');
        // The device echoes the sn, did length and did, so a log still showing only DATA means the
        // 130-byte did was taken off the reply.
        engine.controlDeviceWithDid(DATA, did, 8);
        waitFor(() -> logged("receive errorCode:GIZ_SDK_SUCCESS sn:8 data:" + DATA_HEX));
    }
}
