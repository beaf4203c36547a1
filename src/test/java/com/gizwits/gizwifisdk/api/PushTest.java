/*
 * Checks that data a device sends unasked reaches its handler's log, shown with sn 0.
 */
package com.gizwits.gizwifisdk.api;

import org.junit.Test;

public class PushTest extends EngineTestBase {

    @Test
    public void pushReachesDeviceHandler() {
        login().push(DATA);
        waitFor(() -> logged("device " + MAC + " receive errorCode:GIZ_SDK_SUCCESS sn:0 data:" + DATA_HEX));
    }
}
