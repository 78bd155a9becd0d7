/*
 * The constructor builds one primary service with one characteristic and hooks the device's
 * Robolectric shadow, so each new GATT connection gets that service and this object as its
 * callback. After CONNECT_TIME_MS the connection is reported, or fails with status 133 while
 * failConnections is above zero. Every callback is passed on to the app's callback, and written
 * values are parsed in receive. Short values whose second byte is 0xFF are commands and the rest
 * are data packets. Replies are posted to the main looper.
 */
package com.telink.ota.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the peer device, the OTA target, on the test classpath only. It serves the OTA
 * service and characteristic to each GATT connection made to its BluetoothDevice through
 * Robolectric's shadows, takes the writes as the device would (commands, and data packets whose
 * CRC-16/MODBUS and index order it checks while it rebuilds the image), answers the version request
 * and, for the Extend protocol, notifies the result. Its answers go out through the main looper,
 * as a device's would arrive later.
 */
public class OtaTargetDevice extends BluetoothGattCallback {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * how long a connection attempt takes
     */
    public static final long CONNECT_TIME_MS = 100;

    public final BluetoothDevice device;
    private final int ownVersion;
    private final BluetoothGattCharacteristic characteristic;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * true: a device in app mode that reboots into its bootloader (and drops the link) on the first start
     */
    public boolean rebootOnStart = false;

    /**
     * connection attempts that fail, as with a device still booting
     */
    public int failConnections = 0;

    /**
     * index of a data packet that is lost on the air, -1 for none
     */
    public int losePacket = -1;

    public BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /**
     * every value written, in order
     */
    public final List<byte[]> writes = new ArrayList<>();
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public int reads = 0;
    public int fwIndex = -1;
    private int expectedIndex = 0;
    private boolean packetError = false;
    private boolean extend = false;

    public OtaTargetDevice(BluetoothDevice device, int ownVersion, UUID serviceUUID, UUID characteristicUUID) {
        this.device = device;
        this.ownVersion = ownVersion;
        BluetoothGattService service = new BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(characteristicUUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(new byte[]{0});
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            this.gatt = gatt;
            this.app = shadow.getGattCallback();
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(characteristic);
            shadow.setGattCallback(this);
            handler.postDelayed(() -> {
                if (failConnections > 0) {
                    failConnections--;
                    app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                } else if (!shadow.isClosed()) {
                    shadow.notifyConnection(device.getAddress());
                }
            }, CONNECT_TIME_MS);
        });
    }

    /**
     * the device drops the link
     */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void receive(byte[] data) {
        writes.add(data);
        int opcode = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
        if ((data[1] & 0xFF) != 0xFF || data.length > 6) {
            receivePacket(data);
        } else if (opcode == 0xFF01 && rebootOnStart) {
            handler.post(this::disconnect);
        } else if (opcode == 0xFF01 || opcode == 0xFF03) {
            extend = opcode == 0xFF03;
            image.reset();
            expectedIndex = 0;
            packetError = false;
        } else if (opcode == 0xFF04) {
            int version = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
            boolean accepted = data[4] == 0 || version > ownVersion;
            notifyApp(0x05, data[2], data[3], accepted ? 1 : 0);
        } else if (opcode == 0xFF06) {
            fwIndex = data[2] & 0xFF;
        } else if (opcode == 0xFF02 && extend) {
            int last = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
            int complement = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
            boolean whole = !packetError && last == expectedIndex - 1 && (last ^ complement) == 0xFFFF;
            notifyApp(0x07, whole ? 0 : 1);
        }
    }

    private void receivePacket(byte[] packet) {
        int index = (packet[0] & 0xFF) | ((packet[1] & 0xFF) << 8);
        if (index == losePacket) {
            return;
        }
        int crc = 0xFFFF;
        for (int i = 0; i < packet.length - 2; i++) {
            crc ^= packet[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) == 1 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        int sent = (packet[packet.length - 2] & 0xFF) | ((packet[packet.length - 1] & 0xFF) << 8);
        if (crc != sent || index != expectedIndex) {
            packetError = true;
            return;
        }
        expectedIndex++;
        image.write(packet, 2, packet.length - 4);
    }

    private void notifyApp(int opcode, int... params) {
        byte[] value = new byte[2 + params.length];
        value[0] = (byte) opcode;
        value[1] = (byte) 0xFF;
        for (int i = 0; i < params.length; i++) {
            value[i + 2] = (byte) params[i];
        }
        BluetoothGatt current = gatt;
        handler.post(() -> app.onCharacteristicChanged(current, characteristic, value));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        receive(characteristic.getValue());
        app.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        reads++;
        app.onCharacteristicRead(gatt, characteristic, value, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        app.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }
}
