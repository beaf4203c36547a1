package com.gizwits.gizwifisdk.enumration;

/**
 * Online state of a device; GizWifiDevice starts each one offline.
 */
public enum GizWifiDeviceNetStatus {
    GizDeviceOffline,
    GizDeviceOnline
}
