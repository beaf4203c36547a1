/*
 * Holds one process-wide handler on the main looper for SDK events. A what of 8 brings the device
 * list in line with the scan results. A what of 9 logs the outcome of a passcode request, with the
 * passcode, MAC and product key taken from the message bundle. Messages with other what values are
 * dropped.
 */
package com.gizwits.gizwifisdk.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gizwits.gizwifisdk.log.SDKLog;

class MessageHandler {

    private static MessageHandler mInstance;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //设备在线状态变化
                case 8:
                    SDKEventManager.getInstance().updateBleDeviceList();
                    break;
                //获取passcode结果
                case 9:
                    Bundle bundle = msg.getData();
                    SDKLog.e("passcode result:" + msg.obj + " passcode:" + bundle.getString("passcode")
                            + " mac:" + bundle.getString("mac") + " productKey:" + bundle.getString("productKey"));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created lazily and synchronized, so two threads calling at once still get the same instance.
     */
    public static synchronized MessageHandler getSingleInstance() {
        if (mInstance == null) {
            mInstance = new MessageHandler();
        }
        return mInstance;
    }

    public Handler getHandler() {
        return handler;
    }
}
