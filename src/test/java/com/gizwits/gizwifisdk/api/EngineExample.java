package com.gizwits.gizwifisdk.api;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The example, left out of the test run: the engine against a stand-in device, with the SDK's log printed. */
public class EngineExample extends EngineTestBase {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        scanDevice();
        System.out.println("scan: " + engine.getBindSearchDeviceList(false));
        engine.connectDevice(MAC, true);
        waitFor(() -> logged("passcode result:"));
        // Fetching the passcode drops the link (see PasscodeTest), so this second connect logs in.
        engine.connectDevice(MAC, false);
        waitFor(() -> logged("connect result:"));
        engine.controlDeviceWithOutDid(DATA, 1);
        waitFor(() -> logged(" sn:1 "));
        engine.controlDeviceWithDid(DATA, "did".getBytes(), 2);
        waitFor(() -> logged(" sn:2 "));
        engine.getDeviceHardware();
        // The device answers the hardware request with command 0x14, which is 20.
        waitFor(() -> logged("cmd:20 "));
        engine.disconnectDevice();
        System.out.println("connected after disconnectDevice: " + engine.isConnected());
    }
}
