/*
 * Stand-in for a BLE device of the product: not the real device and not part of the SDK.
 * On Robolectric's Bluetooth shadows it advertises its MAC and product key, takes the engine's
 * GATT connection, joins the engine's 20-byte packets into frames and answers them as a device
 * does. The tests and the example use it; settings make it refuse the connection, hand out a
 * passcode that is not its own, or answer nothing once logged in.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInBleDevice {

    private static final UUID SERVICE_UUID = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
    private static final byte[] HEAD = {0x00, 0x00, 0x00, 0x03};
    private static final byte[] HARDWARE_INFO = "STANDIN-HW1".getBytes();

    /** Whole frames that the engine wrote, in order. */
    public final List<byte[]> receivedFrames = new CopyOnWriteArrayList<>();
    public volatile boolean refusesConnection;
    public volatile boolean handsOutWrongPasscode;
    public volatile boolean silentAfterLogin;

    private final String address;
    private final byte[] passcode;
    private final byte[] advert = new byte[62];
    private final Handler radio = new Handler(Looper.getMainLooper());
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback engineCallback;
    private BluetoothGattCharacteristic characteristic;
    private byte[] frame = new byte[0];
    private boolean loggedIn;

    /** Advertises at once: [7, 0xFF, MAC] and [17, 0xFF, product key] in a zero-padded record. */
    public StandInBleDevice(String address, String name, String productKeyHex, byte[] passcode) {
        this.address = address;
        this.passcode = passcode;
        byte[] structures = hex("07FF" + address.replace(":", "") + "11FF" + productKeyHex);
        System.arraycopy(structures, 0, advert, 0, structures.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::takeConnection);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advert), -60, 0));
    }

    /** The device goes out of range: later scans receive no advert data from it. */
    public void stopAdvertising() {
        Arrays.fill(advert, (byte) 0);
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** Pushes its data to the engine unasked (0x0091). */
    public void push(byte[] data) {
        answer(0, 0x91, data);
    }

    private void takeConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        if (refusesConnection) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        BluetoothGattCallback callback = engineCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                callback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                callback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                callback.onCharacteristicWrite(gatt, written, status);
                receive(written.getValue());
            }
        });
        loggedIn = false;
        frame = new byte[0];
        // the engine uses the gatt that connectGatt returns, so the link comes up after it has returned
        radio.post(() -> shadowGatt.notifyConnection(address));
    }

    private void receive(byte[] packet) {
        if (packet.length >= HEAD.length && Arrays.equals(Arrays.copyOf(packet, HEAD.length), HEAD)) {
            frame = new byte[0];
        }
        frame = concat(frame, packet);
        int index = HEAD.length;
        int length = 0;
        for (int shift = 0; index < frame.length; shift += 7) {
            length += (frame[index] & 0x7F) << shift;
            if ((frame[index++] & 0x80) == 0) {
                break;
            }
        }
        if (length == 0 || frame.length < index + length) {
            return;
        }
        byte[] whole = Arrays.copyOf(frame, index + length);
        frame = new byte[0];
        receivedFrames.add(whole);
        if (silentAfterLogin && loggedIn) {
            return;
        }
        int flag = whole[index];
        int command = ((whole[index + 1] & 0xFF) << 8) | (whole[index + 2] & 0xFF);
        byte[] data = Arrays.copyOfRange(whole, index + 3, whole.length);
        switch (command) {
            case 0x06:
                answer(0, 0x07, handsOutWrongPasscode ? Arrays.copyOf(passcode, passcode.length - 1) : passcode);
                break;
            case 0x08:
                loggedIn = Arrays.equals(data, passcode);
                answer(0, 0x09, new byte[]{(byte) (loggedIn ? 0x00 : 0x01)});
                break;
            case 0x93:
                // a control: the device takes the data after the sn (and did) as its state and
                // answers with the same sn (did length and did) and the state that it now holds
                answer(flag, 0x94, data);
                break;
            case 0x13:
                answer(0, 0x14, HARDWARE_INFO);
                break;
            default:
                break;
        }
    }

    /** Sends a frame as notifications of at most 20 bytes, the last one as long as what is left. */
    private void answer(int flag, int command, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(HEAD);
        int length = 3 + data.length;
        do {
            out.write(length > 0x7F ? (length & 0x7F) | 0x80 : length);
            length >>= 7;
        } while (length > 0);
        out.write(flag);
        out.write(command >> 8);
        out.write(command);
        out.writeBytes(data);
        byte[] reply = out.toByteArray();
        BluetoothGatt target = gatt;
        radio.post(() -> {
            for (int start = 0; start < reply.length; start += 20) {
                byte[] packet = Arrays.copyOfRange(reply, start, Math.min(reply.length, start + 20));
                characteristic.setValue(packet);
                engineCallback.onCharacteristicChanged(target, characteristic, packet);
            }
        });
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
