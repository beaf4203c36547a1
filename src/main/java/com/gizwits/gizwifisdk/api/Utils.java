/*
 * Static helpers: hex text to and from bytes, MAC comparison, and big-endian conversion between an
 * int and four bytes. Also checks whether the app's process is in the foreground and whether the
 * screen is interactive.
 */
package com.gizwits.gizwifisdk.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import java.util.List;

class Utils {

    public static String bytesToHexString(byte[] bytes, String separator) {
        if (bytes == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            // The & 0xFF stops negative bytes from formatting as FFFFFFxx. A null array returns
            // null and an empty array returns an empty string.
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    public static byte[] hexStringToBytes(String hexString) {
        // Two characters make one byte, and an odd trailing character is dropped. Text that is not
        // hex throws NumberFormatException, and null input throws as well.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static boolean isMacEqual(String mac1, String mac2) {
        // Throws if either argument is null. For example, "a1:b2:c3:d4:e5:f6" equals
        // "A1B2C3D4E5F6".
        return mac1.replace(":", "").equalsIgnoreCase(mac2.replace(":", ""));
    }

    //int转4字节，高位在前
    public static byte[] toHH(int n) {
        // For example, 70000 is 0x00011170, which gives the bytes 00 01 11 70.
        return new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    public static int toInt(byte[] bytes) {
        // Reads the first four bytes, high byte first, and throws on an array shorter than four.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    public static boolean isApkBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        if (processList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processList) {
                if (processInfo.processName.equals(context.getPackageName())) {
                    // Only foreground importance counts as not in the background. A null process
                    // list, or no entry for this package, counts as background.
                    return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }
}
