/*
 * Checks a control without a did from end to end. It checks the frame the device receives and the
 * reply reaching the device's log, or a timeout when the device stays silent.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import standin.StandInBleDevice;

public class ControlTest extends EngineTestBase {

    @Test
    public void sendsSnAndDataAndHandsReplyOnOrReportsTimeout() {
        StandInBleDevice device = login();
        byte[] data = new byte[130];
        Arrays.fill(data, (byte) 0x5A);
        // sn 70000 is 00 01 11 70, so it fills more than the lowest two bytes of the four-byte sn.
        engine.controlDeviceWithOutDid(data, 70000);
        waitFor(() -> logged("device " + MAC + " receive errorCode:GIZ_SDK_SUCCESS sn:70000 data:" + Utils.bytesToHexString(data, " ")));
        // head, length 137 in two bytes, flag 0, command 0x0093, sn, data: 143 bytes in eight packets
        assertEquals("00000003" + "8901" + "00" + "0093" + "00011170" + Utils.bytesToHexString(data, ""), lastFrameHex(device));

        device.silentAfterLogin = true;
        engine.controlDeviceWithOutDid(DATA, 6);
        // Steps of 500 ms let the request timeout run out on the looper clock.
        waitFor(() -> logged("receive errorCode:GIZ_SDK_REQUEST_TIMEOUT sn:6"), 500);
    }
}
