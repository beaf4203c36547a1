/*
 * Takes one device through a link's life: an explicit disconnect, the radio going off and on, and
 * the device leaving range. Radio changes are sent as the adapter's state broadcast. Misses come
 * from scans that find no advert and from checkDevice calls, which count only while the screen is
 * on and the app is in the foreground.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.PowerManager;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInBleDevice;

public class LinkTest extends EngineTestBase {

    @Test
    public void disconnectRadioOffAndOnAndMissedDeviceDropped() {
        StandInBleDevice device = login();
        engine.disconnectDevice();
        // disconnectDevice is expected to drop the link at once, without running the looper.
        assertFalse(engine.isConnected());
        assertFalse(shadowOf(device.getGatt()).isConnected());

        ShadowLog.clear();
        engine.connectDevice(MAC, false);
        waitFor(() -> logged("connect result:GIZ_SDK_SUCCESS"));
        setRadio(false, BluetoothAdapter.STATE_OFF);
        // Radio off is expected to clear the search list, mark the device offline and close its
        // gatt.
        waitFor(() -> engine.getBindSearchDeviceList(false).isEmpty() && !isOnline());
        assertTrue(shadowOf(device.getGatt()).isClosed());
        assertFalse(engine.isConnected());

        setRadio(true, BluetoothAdapter.STATE_ON);
        // Radio on should find the still-advertising device again and mark it online.
        waitFor(() -> engine.getBindSearchDeviceList(false).size() == 1 && isOnline());

        device.stopAdvertising();
        missScan();
        // no misses are counted while the screen is off or the app is in the background
        PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        shadowOf(power).turnScreenOn(false);
        engine.checkDevice();
        engine.checkDevice();
        shadowOf(power).turnScreenOn(true);
        ActivityManager.RunningAppProcessInfo app = RuntimeEnvironment.getApplication()
                .getSystemService(ActivityManager.class).getRunningAppProcesses().get(0);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        engine.checkDevice();
        engine.checkDevice();
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        engine.checkDevice();
        // Four checks made with the screen off or in the background, plus one in the foreground,
        // still leave the device listed.
        assertEquals(1, engine.getBindSearchDeviceList(false).size());

        missScan();
        // A second counted miss is expected to drop the device and mark it offline.
        engine.checkDevice();
        waitFor(() -> engine.getBindSearchDeviceList(false).isEmpty() && !isOnline());
    }

    private void missScan() {
        // Clearing the log first makes the wait below see this scan's start, not an earlier one.
        ShadowLog.clear();
        engine.startScanDevice();
        waitFor(() -> logged("startSearchDevice"));
    }

    private static void setRadio(boolean enabled, int state) {
        // The adapter's enabled flag is set as well as broadcast, so both agree.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    private static boolean isOnline() {
        // Reads the first SDK entry, the only one these tests create.
        return SDKEventManager.getInstance().getBleDeviceList().get(0).getNetStatus() == GizWifiDeviceNetStatus.GizDeviceOnline;
    }
}
