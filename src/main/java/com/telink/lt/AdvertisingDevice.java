/*
 * Holds one scan result's device, signal strength and raw advertising bytes; equality and hashing
 * use only the device, so a newer record for the same device can replace an older one in a list or
 * set.
 */
package com.telink.lt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * one advertising record; records of the same device are equal
 */
public class AdvertisingDevice {

    public BluetoothDevice device;

    public int rssi;

    public byte[] scanRecord;

    public AdvertisingDevice(ScanResult result) {
        // A result without a scan record gives a null scanRecord rather than failing.
        this(result.getDevice(), result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
    }

    public AdvertisingDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return device.equals(((AdvertisingDevice) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
