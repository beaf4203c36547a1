package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.StandInBleDevice;

/** Plays the phone and the SDK around the engine: a stand-in device, the engine's start, and waiting as a phone would. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {

    static final String ADDRESS = "A1:B2:C3:D4:E5:F6";
    static final String MAC = "A1B2C3D4E5F6";
    static final String PRODUCT_KEY = "00112233445566778899aabbccddeeff";
    // 16 bytes: the passcode reply comes in two notifications
    static final byte[] PASSCODE = "1234567890abcdef".getBytes();
    static final String DATA_HEX = "01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 11 12 13 14 15 16";
    static final byte[] DATA = Utils.hexStringToBytes(DATA_HEX.replace(" ", ""));

    /**
     * Shared singleton, so state set by one call carries over to the next.
     */
    final BluetoothChannelEngine engine = BluetoothChannelEngine.getInstance();

    StandInBleDevice scanDevice() {
        StandInBleDevice device = new StandInBleDevice(ADDRESS, "ble-lamp", PRODUCT_KEY, PASSCODE);
        // Only PRODUCT_KEY is in the filter list, so adverts with any other key are dropped (see
        // ScanTest).
        engine.initEngine(RuntimeEnvironment.getApplication(), new ArrayList<>(Collections.singletonList(PRODUCT_KEY)));
        // Returns once the scan has put exactly one device in SDKEventManager's list.
        waitFor(() -> SDKEventManager.getInstance().getBleDeviceList().size() == 1);
        return device;
    }

    StandInBleDevice login() {
        StandInBleDevice device = scanDevice();
        engine.connectDevice(MAC, false);
        waitFor(() -> logged("connect result:GIZ_SDK_SUCCESS"));
        return device;
    }

    /** The last whole frame that the device received, as hex. */
    static String lastFrameHex(StandInBleDevice device) {
        // Throws if the device has not received a frame yet.
        return Utils.bytesToHexString(device.receivedFrames.get(device.receivedFrames.size() - 1), "");
    }

    static boolean logged(String text) {
        // Matches substrings over every line kept since the last ShadowLog.clear(), so an earlier
        // line can satisfy a later wait.
        return ShadowLog.getLogsForTag("GizWifiSDK").stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Ten milliseconds of looper clock per step, at most 500 steps: about 5 s of clock and of wall
     * time before the assertion fails.
     */
    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10);
    }

    /** Runs the main looper, stepMillis of its clock for each 10 ms that the engine's threads get, until the condition holds. */
    static void waitFor(BooleanSupplier condition, long stepMillis) {
        // The condition is checked before idling, so a condition that already holds costs no time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
