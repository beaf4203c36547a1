/*
 * Holds a device's MAC address and online state. A device starts offline, and only code in this
 * package can change either value, through the package-private setters.
 */
package com.gizwits.gizwifisdk.api;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;

public class GizWifiDevice {

    private String macAddress;
    private GizWifiDeviceNetStatus netStatus = GizWifiDeviceNetStatus.GizDeviceOffline;

    public String getMacAddress() {
        return macAddress;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public GizWifiDeviceNetStatus getNetStatus() {
        return netStatus;
    }

    void setNetStatus(GizWifiDeviceNetStatus netStatus) {
        this.netStatus = netStatus;
    }
}
