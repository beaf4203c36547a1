/*
 * Gives each Bluetooth device object its own handler on the main looper. The handler turns connect
 * results and received data into error-level log lines, which the tests wait for.
 */
package com.gizwits.gizwifisdk.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gizwits.gizwifisdk.log.SDKLog;

public class GizWifiBleDevice extends GizWifiDevice {

    private final Handler bleHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //连接、登录结果
                case 1:
                    SDKLog.e("device " + getMacAddress() + " connect result:" + msg.obj);
                    break;
                //设备回复或上报的数据
                case 3:
                    Bundle bundle = msg.getData();
                    SDKLog.e("device " + getMacAddress() + " receive errorCode:" + bundle.getString("errorCode")
                            + " sn:" + bundle.getInt("") + " data:" + Utils.bytesToHexString(bundle.getByteArray("bussiness"), " "));
                    break;
                default:
                    break;
            }
        }
    };

    Handler getBleHandler() {
        return bleHandler;
    }
}
