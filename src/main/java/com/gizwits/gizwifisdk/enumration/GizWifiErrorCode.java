package com.gizwits.gizwifisdk.enumration;

/**
 * Outcomes of connects, requests and lookups, which the logs print by name.
 */
public enum GizWifiErrorCode {
    GIZ_SDK_SUCCESS,
    GIZ_SDK_REQUEST_TIMEOUT,
    GIZ_SDK_CONNECTION_TIMEOUT,
    GIZ_SDK_CONNECTION_REFUSED,
    GIZ_OPENAPI_DEVICE_NOT_FOUND
}
