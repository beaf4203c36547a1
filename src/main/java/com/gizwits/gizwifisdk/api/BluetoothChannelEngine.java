/*
 * Drives BLE discovery of devices and connection to them for the SDK. A background thread scans in
 * timed windows, keeps devices whose advertisements carry both a MAC and an accepted product key,
 * and prunes devices that stop appearing. Connecting runs on LoginDeviceThread: it retries the
 * GATT link, requests a passcode, then logs in, parking between steps until GATT callbacks or
 * timeoutHandler messages unpark it and currentState tells it the outcome. Outgoing frames queue
 * in sendCommandList, and SendCommandThread writes them one at a time in 20-byte packets. Incoming
 * notifications are reassembled into whole frames, decoded by command code and posted as Messages
 * to the device's handler or the shared MessageHandler.
 */
package com.gizwits.gizwifisdk.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * Process-wide engine reached through getInstance. Scan lists, the connection state machine and
 * frame reassembly all live in these instance fields, shared by the scan thread, the login thread,
 * the send thread, GATT callbacks and handler messages.
 */
class BluetoothChannelEngine {

    private static BluetoothChannelEngine mInstance;

    /**
     * Devices seen in the current scan window only. searchDevice replaces it with an empty list at
     * the start of each window, and checkDevice compares it against scanDeviceList.
     */
    List<BleDeviceModel> tempDeviceList = new ArrayList<>();
    /**
     * Cumulative list of discovered devices, as returned to callers. Entries are added by
     * scanDeviceFilter and dropped by checkDevice after two consecutive windows in which they were
     * not seen.
     */
    List<BleDeviceModel> scanDeviceList = new ArrayList<>();
    List<String> filterMacList = new ArrayList<>();

    /**
     * Product keys, as lowercase hex, that getProductKey accepts from advertisements. initEngine
     * replaces this list with the one it is given.
     */
    List<String> filterPkList = new ArrayList<>();
    /**
     * Queue of complete outgoing frames. Index 0 is the next frame SendCommandThread writes; it is
     * removed after writing.
     */
    List<byte[]> sendCommandList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Sequence numbers of queued control commands, kept in the order they were sent. The send
     * thread pops one into currentSn each time it writes a frame whose code is 0x93.
     */
    List<Integer> snList = Collections.synchronizedList(new ArrayList<>());

    //重连
    private static final int MSG_RECONNECT = 1;
    //连接(重连)超时超时
    private static final int MSG_CONNECTTIMEOUT = 2;
    // 查询无回执超时标识
    private static final int MSG_SENDCOMMAND_TIMEOUT = 3;
    // 超时时间 5秒
    public static final int SENDCOMMAND_TIMEOUT = 5000;


    //连接成功
    private static final int STATE_CONNECTED = 5;
    //连接中
    private static final int STATE_CONNECTING = 1;
    //连接超时
    private static final int STATE_CONNECT_TIMEOUT = 2;
    //未连接
    private static final int STATE_DISCONNECT = 0;
    //连接中（获取密码）
    private static final int STATE_GETPASSCODE = 3;
    //连接中（登录）
    private static final int STATE_LOGING = 4;

    /**
     * Total time in milliseconds LoginDeviceThread may spend in the GATT connect loop before
     * MSG_CONNECTTIMEOUT ends it.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int GET_PASSCODE_CALLBACK_CODE = 7;
    private static final int LOGIN_DEVICE_CALLBACK_CODE = 9;
    /**
     * The callback codes are compared against only the low byte of a received command code; 145
     * and 148 equal 0x91 and 0x94.
     */
    private static final int BUSSINESS_91_CALLBACK_CODE = 145;
    private static final int BUSSINESS_94_CALLBACK_CODE = 148;

    private static final String serviceUUID = "";
    private static final String commandUUID = "";
    private static final String notifyUUID = "";

    /**
     * Fixed four-byte prefix written at the start of every outgoing frame; isCmdHead requires it
     * to recognise the first fragment of an incoming frame.
     */
    private static final byte[] HEAD_CODE = new byte[] { 0x00, 0x00, 0x00, 0x03 };
    private static final byte[] FLAG_0_CODE = new byte[] { 0x00 };
    private static final byte[] FLAG_1_CODE = new byte[] { 0x01 };

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    BluetoothDevice connectDevice;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic commandGattCharacteristic;
    private BluetoothGattCharacteristic notifyGattCharacteristic;

    private boolean isSearchDevice;
    private int currentState;
    boolean isJustGetPasscode;
    SendCommandThread sendCommandThread;
    LoginDeviceThread loginDeviceThread;

    /**
     * Passcode bytes from the last passcode reply. loginDevice sends them back, and getPasscodeStr
     * exposes them as hex.
     */
    byte[] passcode;
    /**
     * Reassembly state for notifications: finalCmd accumulates fragments, cmdLength is the
     * expected total frame size, and isStartMerge is true while a frame is incomplete.
     */
    byte[] finalCmd;
    int cmdLength;
    boolean isStartMerge;
    BleDeviceModel connectBleModel;
    ScanCallback scanCallback;
    BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Sequence number of the control command written most recently; MSG_SENDCOMMAND_TIMEOUT
     * reports it when no reply arrives.
     */
    int currentSn;

    SearchDeviceThread searchDeviceThread;

    public BluetoothChannelEngine() {
    }

    public BluetoothDevice getConnectDevice() {
        return connectDevice;
    }

    public boolean isConnected() {
        return currentState == STATE_CONNECTED ;
    }

    public List<String> getFilterMacList() {
        return filterMacList;
    }

    /**
     * When isClearCache is true, this only restarts the scan thread; the list is still built from
     * the current scanDeviceList straight away. Each entry holds the MAC without colons,
     * upper-cased, and the product key.
     */
    public List<ConcurrentHashMap<String, String>> getBindSearchDeviceList(boolean isClearCache) {
        if (isClearCache) {
            startScanDevice();
        }
        List<ConcurrentHashMap<String, String>> bindSearchDeviceList = new ArrayList<>();
        for (int i = 0; i < scanDeviceList.size(); i++) {
            ConcurrentHashMap<String, String> concurrentHashMap = new ConcurrentHashMap<>();
            concurrentHashMap.put("mac", scanDeviceList.get(i).getMac().replace(":", "").toUpperCase());
            concurrentHashMap.put("productKey", scanDeviceList.get(i).getPk());
            bindSearchDeviceList.add(concurrentHashMap);
        }
        return bindSearchDeviceList;
    }

    public String getPasscodeStr() {
        if (passcode != null) {
            return Utils.bytesToHexString(passcode, "");
        } else {
            return null;
        }
    }

    /**
     * Decodes the variable-length size field that follows HEAD_CODE. Each byte adds its low 7 bits
     * times 128^k, and a set high bit means another size byte follows. Example: bytes 0xAC 0x02
     * give 0x2C*1 + 2*128 = 44 + 256 = 300. Returns 0 for null input.
     */
    private int getCmdLength(byte[] cmdResBytes) {
        int datalength = 0;
        if (cmdResBytes != null) {
            int start = HEAD_CODE.length;
            //当高位最高位==1，则继续start++
            int weight = 0x01;
            while (start < cmdResBytes.length) {
                int tempIndex = 0x00FF & cmdResBytes[start];
                datalength += (0x7f & tempIndex) * weight;
                weight = weight * 128;
                start++;

                //最高位==0，则不再+1
                if (!((0x80 & tempIndex) > 0)) {
                    break;
                }
            }
        }
        return datalength;
    }

    /**
     * Reads the two code bytes that follow the flag byte. The bytes are signed, so callers keep
     * only the low 8 bits with & 0x00FF before comparing.
     */
    private int getCmdCode(byte[] cmdResBytes) {
        int startIndex = HEAD_CODE.length + getCmdLengthCount(cmdResBytes);
        return (cmdResBytes[startIndex + FLAG_0_CODE.length] << 8) + cmdResBytes[startIndex + FLAG_0_CODE.length + 1];
    }

    /**
     * The flag byte sits directly after the header and size bytes; 1 marks a frame that carries a
     * did, as built by makeFlag1Cmd.
     */
    private int getFlagCode(byte[] cmdResBytes) {
        int startIndex = HEAD_CODE.length + getCmdLengthCount(cmdResBytes);
        return cmdResBytes[startIndex];
    }

    /**
     * Returns the bytes after header, size field, flag byte and two code bytes. Returns null for
     * input shorter than 7 bytes, for a size field of 0, or when the frame is too short to have a
     * body.
     */
    private byte[] getCmdContent(byte[] cmdResBytes) {
        if (cmdResBytes == null || cmdResBytes.length < 7) {
            return null;
        }
        if (getCmdLength(cmdResBytes) == 0) {
            return null;
        }
        int headLength = getCmdLengthCount(cmdResBytes) + HEAD_CODE.length;
        int contentLength = cmdResBytes.length - headLength - FLAG_0_CODE.length - 2;
        if (contentLength < 0) {
            return null;
        }
        byte[] content = new byte[contentLength];
        System.arraycopy(cmdResBytes, headLength + FLAG_0_CODE.length + 2, content, 0, content.length);
        return content;
    }

    /**
     * Counts how many size bytes follow the header by checking the high bit of bytes 4, 5 and 6. A
     * clear bit at byte 4 gives 1, at byte 5 gives 2, at byte 6 gives 3; otherwise it returns 4
     * without checking further. The caller must pass at least 7 bytes, because index 6 may be
     * read.
     */
    private int getCmdLengthCount(byte[] cmdResBytes) {
        int lengthCount = 4;
        if ((0x00FF & cmdResBytes[4]) >= 0x0080) {
            if ((0x00FF & cmdResBytes[5]) >= 0x0080) {
                if ((0x00FF & cmdResBytes[6]) >= 0x0080) {

                } else {
                    lengthCount = 3;
                }
            } else {
                lengthCount = 2;
            }
        } else {
            lengthCount = 1;
        }
        return lengthCount;
    }

    /**
     * Joins notification fragments into one frame. A fragment that passes isCmdHead discards any
     * partial data and sets the expected size to size field + size byte count + 4. Later fragments
     * are appended, and the frame is returned only when the buffer length equals that size
     * exactly. Example: a head fragment with size byte 0x19 (25) expects 25 + 1 + 4 = 30 bytes, so
     * a 20-byte head plus a 10-byte fragment completes it. Fragments that arrive while no frame is
     * open are dropped.
     */
    private byte[] mergeCmd(byte[] cmdResBytes) {

        if (cmdResBytes == null) {
            return null;
        }

        byte[] data;
        byte[] resdata = finalCmd;
        if (isCmdHead(cmdResBytes)) {
            isStartMerge = true;
            cmdLength = getCmdLength(cmdResBytes) + getCmdLengthCount(cmdResBytes) + HEAD_CODE.length;
            resdata = finalCmd = new byte[0];
        }
        if (isStartMerge) {
            data = new byte[resdata.length + cmdResBytes.length];
            System.arraycopy(resdata, 0, data, 0, resdata.length);
            System.arraycopy(cmdResBytes, 0, data, resdata.length, cmdResBytes.length);
            finalCmd = data;
        } else {
            return null;
        }
        if (finalCmd.length == cmdLength) {
            isStartMerge = false;
            return finalCmd;
        } else {
            return null;
        }
    }

    /**
     * Recognises the first fragment of a frame. It needs the four header bytes, enough length for
     * header + size bytes + flag + two code bytes (size byte count + 7), a flag of 0 or 1, and a
     * first code byte of 0.
     */
    private boolean isCmdHead(byte[] cmdResBytes) {
        if (cmdResBytes.length < 7) {
            return false;
        }

        if (cmdResBytes[0] != 0x00) {
            return false;
        }
        if (cmdResBytes[1] != 0x00) {
            return false;
        }
        if (cmdResBytes[2] != 0x00) {
            return false;
        }
        if (cmdResBytes[3] != 0x03) {
            return false;
        }
        int lengthCount = getCmdLengthCount(cmdResBytes);
        if (cmdResBytes.length < Math.max(3 + lengthCount + 3, HEAD_CODE.length + lengthCount + FLAG_0_CODE.length + 2)) {
            return false;
        }
        if ((0x00FF & cmdResBytes[3 + lengthCount + 1]) > 0x0001) {
            return false;
        }
        if ((0x00FF & cmdResBytes[3 + lengthCount + 2]) > 0x0000) {
            return false;
        }
        return true;
    }

    public List<BleDeviceModel> getScanDeviceList() {
        return scanDeviceList;
    }

    /**
     * MACs of devices whose net status is offline are collected here. When such a device comes
     * back in another status, it is removed, and first disconnected if it is the device currently
     * connected over BLE.
     */
    public void setFilterMacList(GizWifiDevice device) {
        SDKLog.e("netStatus:" + device.getMacAddress() + " " + device.getNetStatus());
        if (device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceOffline) {
            if (!filterMacList.contains(device.getMacAddress())) {
                filterMacList.add(device.getMacAddress());
            }
        } else {
            if (filterMacList.contains(device.getMacAddress())) {
                if (connectDevice != null && Utils.isMacEqual(connectDevice.getAddress(), device.getMacAddress()) && currentState == STATE_CONNECTED) {
                    disconnectDevice();
                }
                filterMacList.remove(device.getMacAddress());
            }
        }
    }

    public void setFilterPkList(String productKey) {
        filterPkList.add(productKey);
    }

    public static synchronized BluetoothChannelEngine getInstance() {
        if (mInstance == null) {
            mInstance = new BluetoothChannelEngine();
        }
        return mInstance;
    }

    /**
     * Parses advertisement data as length-prefixed structures, stopping at a zero length byte or
     * at the end of the data. A structure whose length runs past the array throws inside the try,
     * and null is returned. Structures whose first byte is 0xFF are read as a 6-byte MAC (total
     * length 7) or a 16-byte product key (total length 17). The key is kept only if filterPkList
     * contains it. Returns null when nothing matched.
     */
    public Map<String, String> getProductKey(byte[] advertisedData) {
        if (advertisedData == null) return null;
        List<byte[]> datalist = new ArrayList<>();
        try {
            int index = 0;
            while (index < advertisedData.length && advertisedData[index] != 0) {
                byte[] b = new byte[advertisedData[index] & 0x00FF];
                System.arraycopy(advertisedData, index + 1, b, 0, b.length);
                datalist.add(b);
                index = index + b.length + 1;
            }
        } catch (Exception e) {
            return null;
        }


        Map<String, String> resultMap = new HashMap<>();
        for (int z = 0; z < datalist.size(); z++) {
            byte[] bs = datalist.get(z);
            //获取mac
            if ((bs[0] & 0x00FF) == 0x00FF && bs.length == 7) {
                byte[] mac = new byte[6];
                System.arraycopy(bs, 1, mac, 0, 6);
                resultMap.put("mac", Utils.bytesToHexString(mac, ""));
            }
            //获取productKey
            if ((bs[0] & 0x00FF) == 0x00FF && bs.length == 17) {
                byte[] productKey = new byte[16];
                System.arraycopy(bs, 1, productKey, 0, 16);
                String pkStr = Utils.bytesToHexString(productKey, "").toLowerCase();
                if (filterPkList.contains(pkStr)) {
                    resultMap.put("productKey", pkStr);
                }
            }
        }

        if (resultMap.size() != 0) {
            return resultMap;
        } else {
            return null;
        }
    }

    /**
     * Must be called before scanning or connecting. Both scan callbacks feed scanDeviceFilter; the
     * ScanCallback exists only on API 21 and later, matching searchDevice's choice of API. The
     * receiver is registered on the application context so that it follows adapter on/off changes.
     */
    public void initEngine(Context context, List<String> productKeylist) {
        if (Build.VERSION.SDK_INT >= 21) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    scanDeviceFilter(device, result.getScanRecord().getBytes());
                    super.onScanResult(callbackType, result);
                }
            };
        }
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                scanDeviceFilter(device, scanRecord);
            }
        };
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.getApplicationContext().registerReceiver(bluetoothStateReceiver, filter);
        mContext = context;
        filterPkList = productKeylist;
        startScanDevice();
    }

    /**
     * Accepts a scan result only when the device has an address and a name and its advertisement
     * yielded both a MAC and a product key. A device is recorded at most once per scan window
     * through tempDeviceList. A device already in scanDeviceList just has its BluetoothDevice
     * refreshed; a new one is appended and a net-status update is posted.
     */
    public void scanDeviceFilter(BluetoothDevice device, byte[] scanRecord) {
        final Map<String, String> filterResult = getProductKey(scanRecord);
        if (device == null || device.getAddress() == null || device.getName() == null) return;
        if (filterResult == null || filterResult.size() != 2) return;

        boolean isExistence = false;
        for (int i = 0; i < tempDeviceList.size(); i++) {
            if (Utils.isMacEqual(tempDeviceList.get(i).getMac(), device.getAddress())) {
                isExistence = true;
                break;
            }
        }

        if (isExistence) return;

        boolean isNew = true;
        String mac = filterResult.get("mac");
        String pk = filterResult.get("productKey");
        SDKLog.e("tempDeviceList:" + mac);
        BleDeviceModel bleDeviceModel = new BleDeviceModel();
        bleDeviceModel.setBluetoothDevice(device);
        bleDeviceModel.setMac(mac);
        bleDeviceModel.setPk(pk);
        tempDeviceList.add(bleDeviceModel);
        for (int i = 0; i < scanDeviceList.size(); i++) {
            if (Utils.isMacEqual(scanDeviceList.get(i).getMac(), device.getAddress())) {
                scanDeviceList.get(i).setBluetoothDevice(device);
                isNew = false;
            }
        }
        if (isNew) {
            scanDeviceList.add(bleDeviceModel);
            updateDeviceNetStatus();
        }

    }

    /**
     * Does nothing until initEngine has set mContext. If a scan thread is already running, it is
     * interrupted so its sleep ends its loop, and a fresh thread is started, which restarts the
     * scan cycle.
     */
    public void startScanDevice() {
        if (mContext == null) {
            return;
        }

        if (isSearchDevice && searchDeviceThread != null) {
            isSearchDevice = false;
            searchDeviceThread.interrupt();
        }

        if (!isSearchDevice) {
            isSearchDevice = true;
            searchDeviceThread = new SearchDeviceThread();
            searchDeviceThread.start();
        }

    }

    /**
     * Sends a flag-0 frame with code 0x0006 and no body. The reply under
     * GET_PASSCODE_CALLBACK_CODE stores passcode and wakes LoginDeviceThread.
     */
    private void getPasscode() {
        byte[] sendData = makeFlag0Cmd(new byte[]{0x00, 0x06}, null);
        sendCommand(sendData);
    }

    /**
     * Echoes the stored passcode as the body of code 0x0008. The reply under
     * LOGIN_DEVICE_CALLBACK_CODE sets STATE_CONNECTED when its first byte is 0.
     */
    private void loginDevice() {
        byte[] sendData = makeFlag0Cmd(new byte[]{0x00, 0x08}, passcode);
        sendCommand(sendData);
    }

    /**
     * Body layout: sn bytes, a two-byte did length (high byte 0, low byte did.length, so only the
     * low 8 bits of the length are kept), the did, then cmdContent. It is wrapped as a flag-1
     * frame with code 0x0093. The sn is queued so that a timeout can be reported against it.
     */
    public void controlDeviceWithDid(byte[] cmdContent, byte[] did, int sn) {
        snList.add(sn);
        byte[] snBytes = Utils.toHH(sn);
        byte[] didLength = new byte[]{0x00, (byte) did.length};
        byte[] finalBytes = new byte[snBytes.length + didLength.length + did.length + cmdContent.length];
        int index = 0;
        System.arraycopy(snBytes, 0, finalBytes, index, snBytes.length);
        index += snBytes.length;
        System.arraycopy(didLength, 0, finalBytes, index, didLength.length);
        index += didLength.length;
        System.arraycopy(did, 0, finalBytes, index, did.length);
        index += did.length;
        System.arraycopy(cmdContent, 0, finalBytes, index, cmdContent.length);
        byte[] sendData = makeFlag1Cmd(new byte[]{0x00, (byte) 0x93}, finalBytes);
        sendCommand(sendData);

    }

    /**
     * Same as controlDeviceWithDid but without the did fields, so it is sent as a flag-0 frame.
     */
    public void controlDeviceWithOutDid(byte[] cmdContent, int sn) {
        snList.add(sn);
        byte[] snBytes = Utils.toHH(sn);
        byte[] finalBytes = new byte[snBytes.length + cmdContent.length];
        int index = 0;
        System.arraycopy(snBytes, 0, finalBytes, index, snBytes.length);
        index += snBytes.length;
        System.arraycopy(cmdContent, 0, finalBytes, index, cmdContent.length);
        byte[] sendData = makeFlag0Cmd(new byte[]{0x00, (byte) 0x93}, finalBytes);
        sendCommand(sendData);
    }

    public void getDeviceHardware() {
        byte[] sendData = makeFlag0Cmd(new byte[]{0x00, 0x13}, null);
        sendCommand(sendData);
    }

    /**
     * Only a command that makes the queue non-empty wakes the sender directly. Later ones wait
     * until a reply or a send timeout wakes the sender again, so frames go out one at a time.
     */
    public void sendCommand(byte[] sendData) {
        sendCommandList.add(sendData);
        if (sendCommandList.size() == 1) {
            notifySendcommandThread();
        }
    }

    /**
     * Cancelling the pending send timeout first means a reply that arrives in time stops the
     * request-timeout report for that command.
     */
    public void notifySendcommandThread() {
        timeoutHandler.removeMessages(MSG_SENDCOMMAND_TIMEOUT);
        if (sendCommandThread != null) {
            sendCommandThread.unLock();
        }
    }

    public void notifyLoginDeviceThread() {
        if (loginDeviceThread != null) {
            loginDeviceThread.unLock();
        }
    }

    /**
     * Wakes the login thread so it can leave a park and see the new state. State becomes
     * STATE_DISCONNECT only when a GATT object exists. The pending reconnect and connect-timeout
     * messages are removed so they cannot restart or fail a connection that has ended.
     */
    public synchronized void disconnectDevice() {
        notifyLoginDeviceThread();
        timeoutHandler.removeMessages(MSG_CONNECTTIMEOUT);
        timeoutHandler.removeMessages(MSG_RECONNECT);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            currentState = STATE_DISCONNECT;
        }
    }

    /**
     * Runs after each scan window and skips its work while the app is in the background, Bluetooth
     * is off or the screen is off, so missed counts do not grow then. A connection in any state
     * other than disconnected counts its device as seen. Every listed device's dismissCount goes
     * up by one and is reset to 0 when it was seen. A device is removed once the count reaches 2.
     * Example: missed in one window, count 1, kept; missed again, count 2, removed.
     */
    public void checkDevice() {
        if (Utils.isApkBackground(mContext) || !mBluetoothAdapter.isEnabled() || !Utils.isScreenOn(mContext)) {
            return;
        } else {
            if (currentState != STATE_DISCONNECT) {
                // connectBleModel is added as seen so the device in use is not pruned when it does
                // not appear in this window.
                if (!tempDeviceList.contains(connectBleModel)) {
                    tempDeviceList.add(connectBleModel);
                }
            }
            List<BleDeviceModel> removeModelList = new ArrayList<>();
            removeModelList.addAll(scanDeviceList);
            for (int i = 0; i < scanDeviceList.size(); i++) {
                BleDeviceModel scanbledevice = scanDeviceList.get(i);
                int dismissCount = scanbledevice.getDismissCount();
                dismissCount++;
                scanbledevice.setDismissCount(dismissCount);
                for (int n = 0; n < tempDeviceList.size(); n++) {
                    SDKLog.e("scanbledevice:" + scanbledevice.getMac() + " " + scanbledevice.getDismissCount());
                    // The MACs compared here come from advertisement data in both lists, so plain
                    // string equality is used rather than isMacEqual.
                    if (scanbledevice.getMac().equals(tempDeviceList.get(n).getMac())) {
                        scanbledevice.setDismissCount(0);
                        removeModelList.remove(scanbledevice);
                    }
                }

                if (scanbledevice.getDismissCount() < 2) {
                    removeModelList.remove(scanbledevice);
                }

            }
            scanDeviceList.removeAll(removeModelList);
            if (removeModelList.size() != 0) {
                updateDeviceNetStatus();
            }
        }
    }

    /**
     * STATE_ON restarts scanning and falls through into the empty TURNING_ON block to reach the
     * break. STATE_OFF resets the connection and clears both device lists, then falls through in
     * the same way.
     */
    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 1000)) {
                    case BluetoothAdapter.STATE_ON: {
                        startScanDevice();
                    }

                    case BluetoothAdapter.STATE_TURNING_ON: {

                    }

                    break;
                    case BluetoothAdapter.STATE_OFF: {
                        currentState = STATE_DISCONNECT;
                        connectDevice = null;
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                        }
                        scanDeviceList.clear();
                        tempDeviceList.clear();
                        updateDeviceNetStatus();
                    }

                    case BluetoothAdapter.STATE_TURNING_OFF: {

                    }

                    break;
                    default:
                        Log.e("BlueToothError", "");
                        break;
                }
            }
        }
    };

    /**
     * Posts message code 8 to the shared MessageHandler whenever the set of discovered devices or
     * the connection changes.
     */
    private void updateDeviceNetStatus() {
        Message msg = new Message();
        msg.what = 8;
        MessageHandler.getSingleInstance().getHandler().sendMessage(msg);
    }

    /**
     * Data and timeouts for a command are delivered as message code 3 to the handler of the
     * GizWifiBleDevice matching the connected MAC. They are dropped when no such device is found.
     */
    private void updateDeviceReceiveData(Bundle bundle) {
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = 3;
        Handler deviceHandler = getDeviceHandler();
        if (deviceHandler != null) {
            deviceHandler.sendMessage(msg);
        }
    }

    /**
     * In passcode-only mode, the result goes to the shared handler as code 9 with mac, productKey
     * and, on success only, the passcode hex. Otherwise the error code goes to the device's own
     * handler as code 1.
     */
    private void updateDeviceConnectStatus(GizWifiErrorCode errorCode) {
        if (isJustGetPasscode) {
            Message msg = new Message();
            msg.obj = errorCode;
            msg.what = 9;
            Bundle bundle = new Bundle();
            bundle.putString("passcode", errorCode == GizWifiErrorCode.GIZ_SDK_SUCCESS ? getPasscodeStr() : null);
            if (connectBleModel != null) {
                String mac = connectBleModel.getMac();
                String pk = connectBleModel.getPk();
                bundle.putString("mac", mac);
                bundle.putString("productKey", pk);
            }
            msg.setData(bundle);
            MessageHandler.getSingleInstance().getHandler().sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.obj = errorCode;
            msg.what = 1;
            Handler handler = getDeviceHandler();
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Frame layout: HEAD_CODE, size bytes, flag byte 0, two-byte command code, body. The size
     * counts flag + code + body. Example: getPasscode gives size 1 + 2 + 0 = 3, encoded as "03",
     * so the frame is 4 + 1 + 1 + 2 = 8 bytes.
     */
    private byte[] makeFlag0Cmd(byte[] head, byte[] data) {
        if (data == null) {
            data = new byte[]{};
        }

        int allLength = FLAG_0_CODE.length + head.length + data.length;
        byte[] allLengthbyte = Utils.hexStringToBytes(getLength(allLength));

        byte[] finaldata = new byte[HEAD_CODE.length + allLengthbyte.length + FLAG_0_CODE.length + head.length + data.length];
        int index = 0;
        System.arraycopy(HEAD_CODE, 0, finaldata, index, HEAD_CODE.length);
        index += HEAD_CODE.length;
        System.arraycopy(allLengthbyte, 0, finaldata, index, allLengthbyte.length);
        index += allLengthbyte.length;
        System.arraycopy(FLAG_0_CODE, 0, finaldata, index, FLAG_0_CODE.length);
        index += FLAG_0_CODE.length;
        System.arraycopy(head, 0, finaldata, index, head.length);
        index += head.length;
        System.arraycopy(data, 0, finaldata, index, data.length);
        index += data.length;
        return finaldata;
    }

    /**
     * Same layout as makeFlag0Cmd, but with flag byte 1, which isCmdHead and getFlagCode read as
     * the did-carrying form.
     */
    private byte[] makeFlag1Cmd(byte[] head, byte[] data) {
        if (data == null) {
            data = new byte[]{};
        }

        int allLength = FLAG_1_CODE.length + head.length + data.length;
        byte[] allLengthbyte = Utils.hexStringToBytes(getLength(allLength));

        byte[] finaldata = new byte[HEAD_CODE.length + allLengthbyte.length + FLAG_0_CODE.length + head.length + data.length];
        int index = 0;
        System.arraycopy(HEAD_CODE, 0, finaldata, index, HEAD_CODE.length);
        index += HEAD_CODE.length;
        System.arraycopy(allLengthbyte, 0, finaldata, index, allLengthbyte.length);
        index += allLengthbyte.length;
        System.arraycopy(FLAG_1_CODE, 0, finaldata, index, FLAG_1_CODE.length);
        index += FLAG_0_CODE.length;
        System.arraycopy(head, 0, finaldata, index, head.length);
        index += head.length;
        System.arraycopy(data, 0, finaldata, index, data.length);
        index += data.length;
        return finaldata;
    }

    /**
     * Builds the size field as a hex string, low 7 bits first, with the high bit set on every byte
     * except the last. Example: 300 has remainder 44, so it emits 128 + 44 = 0xAC and then
     * recurses on 2, giving "AC02".
     */
    private String getLength(int length) {
        if (length < 128) {
            return (getHexStr(length)).toUpperCase();
        } else {
            int mod = length % 128;
            return ((getHexStr(128 + mod) + getLength((length - mod) / 128))).toUpperCase();
        }
    }

    /**
     * Pads to two hex digits; getLength only passes values below 256, so the result is always
     * exactly two characters.
     */
    private String getHexStr(int value) {
        String temp = Integer.toHexString(value);
        if (temp.length() != 2) {
            temp = "0" + temp;
        }
        return temp;
    }

    /**
     * Starting a new window resets tempDeviceList, which scanDeviceFilter uses to take each device
     * once and checkDevice uses to mark devices as seen.
     */
    private void searchDevice() {
        tempDeviceList = new ArrayList<>();
        SDKLog.e("startSearchDevice");
        if (Build.VERSION.SDK_INT >= 21) {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        } else {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    private void stopSearch() {
        if (mBluetoothAdapter == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) {
                return;
            }
            scanner.stopScan(scanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Calls for a device already connecting or logging in are ignored, and a device already
     * connected reports success at once. Otherwise the device is looked up in scanDeviceList (the
     * last match wins). If it is absent, or connectDevice still points at a different device,
     * NOT_FOUND is reported.
     */
    public void connectDevice(String mac, boolean isJustGetPasscode) {
        this.isJustGetPasscode = isJustGetPasscode;
        int delaytime = 0;
        if (connectDevice != null && Utils.isMacEqual(connectDevice.getAddress(), mac)) {
            if (currentState == STATE_CONNECTING || currentState == STATE_GETPASSCODE || currentState == STATE_LOGING) {
                return;
            } else if (currentState == STATE_CONNECTED) {
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
                return;
            }
        }

        for (int i = 0; i < scanDeviceList.size(); i++) {
            if (Utils.isMacEqual(scanDeviceList.get(i).getMac(), mac)) {
                connectBleModel = scanDeviceList.get(i);
                connectDevice = connectBleModel.getBluetoothDevice();
            }
        }

        if (connectDevice == null || !Utils.isMacEqual(connectDevice.getAddress(), mac)) {
            updateDeviceConnectStatus(GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_FOUND);
            return;
        }

        // connectDevice is non-null here, so the previous GATT link is always dropped and the
        // login thread starts 300 ms later on the calling thread's looper.
        if (connectDevice != null) {
            disconnectDevice();
            delaytime = 300;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                currentState = STATE_CONNECTING;
                SDKLog.e("start connect bt device");
                loginDeviceThread = new LoginDeviceThread();
                loginDeviceThread.start();
            }
        }, delaytime);

    }

    /**
     * Closes any earlier GATT object before opening a new one, since the login loop calls this on
     * every retry. autoConnect is false. API 23 and later force the LE transport, and API 26 and
     * later also request the LE 1M PHY.
     */
    public void startConnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        if (Build.VERSION.SDK_INT >= 26) {
            mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        } else if (Build.VERSION.SDK_INT >= 23) {
            mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback);
        }
    }

    /**
     * Runs on the looper of the thread that creates the engine. MSG_RECONNECT wakes the login loop
     * every 4 s to retry while still connecting. MSG_CONNECTTIMEOUT ends that loop after 15 s.
     * MSG_SENDCOMMAND_TIMEOUT fires 5 s after a write with no reply.
     */
    Handler timeoutHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MSG_RECONNECT:
                    if (currentState == STATE_CONNECTING) {
                        notifyLoginDeviceThread();
                        sendEmptyMessageDelayed(MSG_RECONNECT, 4000);
                    }

                    break;
                case MSG_CONNECTTIMEOUT:
                    removeMessages(MSG_RECONNECT);
                    currentState = STATE_CONNECT_TIMEOUT;
                    notifyLoginDeviceThread();
                    break;
                case MSG_SENDCOMMAND_TIMEOUT:
                    SDKLog.e("");
                    // During the passcode or login step, a timeout only wakes the login thread;
                    // the state it finds unchanged makes it report a refused connection. For other
                    // commands, a request timeout is reported for currentSn.
                    if (currentState == STATE_GETPASSCODE || currentState == STATE_LOGING) {
                        notifyLoginDeviceThread();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("", currentSn);
                        bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_REQUEST_TIMEOUT.name());
                        updateDeviceReceiveData(bundle);
                    }
                    if (sendCommandList.size() != 0) {
                        notifySendcommandThread();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * GATT events on the connection opened by startConnect. They move currentState forward and
     * unpark the login and send threads.
     */
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            SDKLog.e("Connected Status:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                SDKLog.e("Connected to GATT server.");
                SDKLog.e("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && currentState != STATE_CONNECTING) {
                currentState = STATE_DISCONNECT;
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                sendCommandList.clear();
                commandGattCharacteristic = null;
                notifyGattCharacteristic = null;
                updateDeviceNetStatus();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> serviceList = gatt.getServices();
            if (serviceList == null) return;
            for (BluetoothGattService service : serviceList) {
                SDKLog.e("find BluetoothGattService uuid:" + service.getUuid().toString());
                List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if (gattCharacteristic.getUuid().toString().contains(commandUUID.toLowerCase())) {
                        commandGattCharacteristic = gattCharacteristic;
                        SDKLog.e("find commandUUID:" + gattCharacteristic.getUuid().toString());
                    }
                    if (gattCharacteristic.getUuid().toString().contains(notifyUUID.toLowerCase())) {
                        notifyGattCharacteristic = gattCharacteristic;
                        SDKLog.e("find notifyUUID:" + gattCharacteristic.getUuid().toString());
                        mBluetoothGatt.setCharacteristicNotification(notifyGattCharacteristic, true);
                    }

                    // Once both characteristics are found during connecting, the state moves to
                    // passcode retrieval. A new send thread is started before the old one is
                    // unparked, so the old one sees it has been replaced and exits. The login
                    // thread is then woken to leave its connect loop.
                    if (commandGattCharacteristic != null && notifyGattCharacteristic != null && currentState == STATE_CONNECTING) {
                        currentState = STATE_GETPASSCODE;
                        SendCommandThread lastThread = sendCommandThread;
                        sendCommandThread = new SendCommandThread();
                        sendCommandThread.start();
                        if (lastThread != null) {
                            lastThread.unLock();
                        }
                        notifyLoginDeviceThread();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            SDKLog.e("" + Utils.bytesToHexString(characteristic.getValue(), " "));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            SDKLog.e("ble write:" + Utils.bytesToHexString(characteristic.getValue(), " "));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!characteristic.getUuid().toString().contains(notifyUUID.toLowerCase())) {
                return;
            }

            // Only a fully reassembled frame is processed; fragments return here until the frame
            // is complete.
            final byte[] mergeCmd = mergeCmd(characteristic.getValue());

            if (mergeCmd == null) return;

            int cmdCode = getCmdCode(mergeCmd) & 0x00FF;
            SDKLog.e("cmd:" + cmdCode + " finaldata:" + Utils.bytesToHexString(mergeCmd, " "));
            byte[] cmdContent = getCmdContent(mergeCmd);
            Bundle bundle;
            switch (cmdCode) {
                case GET_PASSCODE_CALLBACK_CODE:
                    passcode = cmdContent;
                    if (passcode != null) {
                        currentState = STATE_LOGING;
                    }
                    notifyLoginDeviceThread();
                    break;
                case LOGIN_DEVICE_CALLBACK_CODE:
                    if (cmdContent != null && cmdContent.length > 0 && cmdContent[0] == 0) {
                        currentState = STATE_CONNECTED;
                    }
                    notifyLoginDeviceThread();
                    break;
                case BUSSINESS_91_CALLBACK_CODE:
                    bundle = new Bundle();
                    bundle.putInt("", 0);
                    bundle.putByteArray("bussiness", cmdContent);
                    bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                    updateDeviceReceiveData(bundle);
                    break;
                // Body: a 4-byte sn, then for flag-1 frames a two-byte did length and the did,
                // then the business data. Only the low length byte at index 5 is used. Example:
                // with bytes 4–5 equal to 00 08, businessIndex = 4 + 2 + 8 = 14.
                case BUSSINESS_94_CALLBACK_CODE:
                    if (cmdContent == null || cmdContent.length < 4) {
                        break;
                    }
                    bundle = new Bundle();
                    byte[] sn = new byte[4];
                    System.arraycopy(cmdContent, 0, sn, 0, 4);
                    int snint = Utils.toInt(sn);
                    bundle.putInt("", snint);
                    int businessIndex = 4;
                    if (getFlagCode(mergeCmd) == 1) {
                        //有did，所以Index加did长度的2字节和did长度
                        if (cmdContent.length <= 5) {
                            break;
                        }
                        businessIndex += 2 + (cmdContent[5] & 0x00FF);
                    }
                    if (businessIndex < 0 || businessIndex > cmdContent.length) {
                        break;
                    }
                    byte[] datas = new byte[cmdContent.length - businessIndex];
                    System.arraycopy(cmdContent, businessIndex, datas, 0, datas.length);
                    bundle.putByteArray("bussiness", datas);
                    bundle.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
                    updateDeviceReceiveData(bundle);
                    break;
                default:
                    break;
            }

            // Any complete frame, whatever its code, cancels the send timeout and lets the next
            // queued frame go out.
            notifySendcommandThread();

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        }
    };

    /**
     * Finds the SDK device with the connected MAC in SDKEventManager's BLE list and casts it to
     * GizWifiBleDevice to get its handler. Returns null when nothing is connected or no MAC
     * matches.
     */
    public Handler getDeviceHandler() {
        if (connectDevice != null) {
            List<GizWifiDevice> blelist = SDKEventManager.getInstance().getBleDeviceList();
            for (GizWifiDevice device : blelist) {
                String bleMac = device.getMacAddress();
                String bleDeviceMac = connectDevice.getAddress();
                if (Utils.isMacEqual(bleMac, bleDeviceMac)) {
                    return ((GizWifiBleDevice) device).getBleHandler();
                }
            }
        }
        return null;
    }

    class BleDeviceModel {
        BluetoothDevice bluetoothDevice;
        String mac;
        String pk;
        /**
         * Number of consecutive scan windows in which the device was not seen; checkDevice removes
         * the device when this reaches 2.
         */
        int dismissCount;

        public BluetoothDevice getBluetoothDevice() {
            return bluetoothDevice;
        }

        public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getPk() {
            return pk;
        }

        public void setPk(String pk) {
            this.pk = pk;
        }

        public int getDismissCount() {
            return dismissCount;
        }

        public void setDismissCount(int dismissCount) {
            this.dismissCount = dismissCount;
        }
    }

    /**
     * Writes queued frames over the command characteristic. Whether the loop runs at all is
     * decided once, from the state at start, and onServicesDiscovered sets that state before
     * starting the thread. Each unpark lets one frame be sent. An unpark that finds the queue
     * empty just parks again, and a thread that has been replaced exits.
     */
    private class SendCommandThread extends Thread {
        public void unLock() {
            LockSupport.unpark(this);
        }

        @Override
        public void run() {
            super.run();

            boolean isThreadGoing = false;
            if (currentState == STATE_LOGING || currentState == STATE_GETPASSCODE || currentState == STATE_CONNECTED) {
                isThreadGoing = true;
            }
            while (isThreadGoing) {
                try {
                    LockSupport.park();
                    if (sendCommandThread != this) break;
                    if (sendCommandList.size() == 0) continue;

                    byte[] sendData = sendCommandList.get(0);

                    timeoutHandler.sendEmptyMessageDelayed(MSG_SENDCOMMAND_TIMEOUT, SENDCOMMAND_TIMEOUT);

                    SDKLog.e("send ble command:" + Utils.bytesToHexString(sendData, " "));

                    // Splits the frame into 20-byte packets. Example: 45 bytes give packageCount
                    // (45 - 1) / 20 = 2, so the packets carry 20, 20 and 5 bytes. The last buffer
                    // is still 20 bytes long, zero-padded. The 20 ms sleep spaces out the writes.
                    int packageCount = (sendData.length - 1) / 20;
                    for (int i = 0; i <= packageCount; i++) {
                        int currentLength = 20;
                        if (i == packageCount) {
                            currentLength = sendData.length - packageCount * 20;
                        }
                        byte[] currentData = new byte[20];
                        System.arraycopy(sendData, 20 * i, currentData, 0, currentLength);
                        commandGattCharacteristic.setValue(currentData);
                        mBluetoothGatt.writeCharacteristic(commandGattCharacteristic);
                        Thread.sleep(20);
                    }

                    // Pairs the oldest queued sn with the control frame just written, so a later
                    // timeout reports the right sequence number.
                    if (snList.size() != 0 && (getCmdCode(sendData) & 0x00FF) == 0x93) {
                        currentSn = snList.get(0);
                        snList.remove(0);
                    }
                    sendCommandList.remove(sendData);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static final int SCAN_SLEEP_TIME = 10000;
    /**
     * Each active cycle scans for 6 s, stops, then prunes with checkDevice, followed by a 10 s
     * sleep, so one cycle takes about 16 s. Cycles are skipped while the app is in the background,
     * Bluetooth is off or the screen is off. An interrupt ends the thread through the catch.
     */
    private class SearchDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                while (isSearchDevice) {
                    if (!Utils.isApkBackground(mContext) && mBluetoothAdapter.isEnabled() && Utils.isScreenOn(mContext)) {
                        searchDevice();
                        Thread.sleep(6000);
                        stopSearch();
                        checkDevice();
                    }
                    Thread.sleep(SCAN_SLEEP_TIME);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one connection attempt step by step. The connect loop retries until service discovery,
     * a disconnect or a timeout changes the state. Then the passcode request and the login each
     * park until a reply or a send timeout wakes the thread, and an unchanged state afterwards
     * means the device refused. STATE_DISCONNECT at any check means disconnectDevice ended the
     * attempt, so it returns without reporting.
     */
    private class LoginDeviceThread extends Thread {
        public void unLock() {
            LockSupport.unpark(this);
        }

        @Override
        public void run() {
            super.run();

            // Both timers start before the first attempt: a retry every 4 s and a hard limit at
            // CONNECT_TIMEOUT.
            timeoutHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 4000);
            timeoutHandler.sendEmptyMessageDelayed(MSG_CONNECTTIMEOUT, CONNECT_TIMEOUT);
            while (currentState == STATE_CONNECTING) {
                startConnect();
                LockSupport.park();
            }

            if (currentState == STATE_DISCONNECT) {
                return;
            }

            if (currentState == STATE_CONNECT_TIMEOUT) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                }
                currentState = STATE_DISCONNECT;
                timeoutHandler.removeMessages(MSG_RECONNECT);
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_TIMEOUT);
                return;
            }

            timeoutHandler.removeMessages(MSG_RECONNECT);
            timeoutHandler.removeMessages(MSG_CONNECTTIMEOUT);

            getPasscode();
            LockSupport.park();

            if (currentState == STATE_DISCONNECT) {
                return;
            }

            if (currentState == STATE_GETPASSCODE) {
                disconnectDevice();
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_REFUSED);
                return;
            }

            // In passcode-only mode the link is closed once the passcode is stored, and the
            // success report carries it through updateDeviceConnectStatus.
            if (isJustGetPasscode) {
                disconnectDevice();
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
                return;
            }

            loginDevice();
            LockSupport.park();

            if (currentState == STATE_DISCONNECT) {
                return;
            }

            if (currentState == STATE_LOGING) {
                disconnectDevice();
                updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_REFUSED);
                return;
            }
            updateDeviceNetStatus();
            updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
        }
    }

}
