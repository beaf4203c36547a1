/*
 * Keeps the one list of Bluetooth devices that the SDK exposes and brings it in line with the scan
 * list when the message handler asks. Entries are added but never removed, and each entry's online
 * state follows whether its MAC is in the latest scan.
 */
package com.gizwits.gizwifisdk.api;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class SDKEventManager {

    private static SDKEventManager mInstance;

    /**
     * A copy-on-write list, so a caller iterating it works on a snapshot even while
     * updateBleDeviceList adds to it.
     */
    private final List<GizWifiDevice> bleDeviceList = new CopyOnWriteArrayList<>();

    public static synchronized SDKEventManager getInstance() {
        if (mInstance == null) {
            mInstance = new SDKEventManager();
        }
        return mInstance;
    }

    public List<GizWifiDevice> getBleDeviceList() {
        return bleDeviceList;
    }

    //与蓝牙扫描列表同步：扫描到的设备在线，离开扫描列表的设备离线
    void updateBleDeviceList() {
        // Copied first, so the loops below work on one fixed scan list.
        List<BluetoothChannelEngine.BleDeviceModel> scanList = new ArrayList<>(BluetoothChannelEngine.getInstance().getScanDeviceList());
        // Every device is marked offline first, so one missing from the scan stays offline and
        // each one found is turned back on below.
        for (GizWifiDevice device : bleDeviceList) {
            device.setNetStatus(GizWifiDeviceNetStatus.GizDeviceOffline);
        }
        for (BluetoothChannelEngine.BleDeviceModel model : scanList) {
            GizWifiDevice bleDevice = null;
            // MACs match ignoring colons and case. The loop has no break, so if several entries
            // match, the last one wins.
            for (GizWifiDevice device : bleDeviceList) {
                if (Utils.isMacEqual(device.getMacAddress(), model.getMac())) {
                    bleDevice = device;
                }
            }
            if (bleDevice == null) {
                bleDevice = new GizWifiBleDevice();
                bleDevice.setMacAddress(model.getMac());
                bleDeviceList.add(bleDevice);
            }
            bleDevice.setNetStatus(GizWifiDeviceNetStatus.GizDeviceOnline);
        }
    }
}
