/*
 * Collects scan records in a process-wide singleton and keeps a filtered view of them for display.
 * allRecords receives every pushed record in arrival order, and displayRecords holds the records
 * that pass the current RSSI and name or address filter. A new record that equals one already
 * shown, by AdvertisingDevice.equals, replaces it in place. The listener is told about inserts at
 * once and about whole-list changes through refresh, with replacements throttled to about one
 * refresh per second. init must run before the other methods, because it creates both lists.
 */
package com.telink.lt.ui;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.telink.lt.AdvertisingDevice;
import com.telink.lt.TelinkLog;
import com.telink.ota.util.Arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * advertising manager
 */
public class BeaconRecordService {
    /**
     * Created eagerly when the class loads; every caller shares the same lists and filter.
     */
    private static final BeaconRecordService instance = new BeaconRecordService();
    /**
     * Holds every record pushed since the last clear, including rejected ones, so updateFilter can
     * rebuild the display list from it.
     */
    private List<AdvertisingDevice> allRecords;
    private List<AdvertisingDevice> displayRecords;
    private RecordChangeListener listener;
    /**
     * The service's own filter object; syncFilter copies values into it instead of keeping the
     * caller's instance.
     */
    private RecordFilter filter = new RecordFilter();
    /**
     * Time of the last throttled refresh; 0 means none since clearData.
     */
    private long lastUpdateTime = 0L;
    private static final long UPDATE_SPACE = 1000;

    public static BeaconRecordService getInstance() {
        return instance;
    }

    /**
     * init
     *
     * @param listener listener
     */
    public void init(RecordChangeListener listener) {
        // Each init replaces both lists with new empty ones; before the first init they are null.
        this.allRecords = new ArrayList<>();
        this.displayRecords = new ArrayList<>();
        this.listener = listener;
    }

    public void clearData() {
        this.allRecords.clear();
        this.displayRecords.clear();
        // Resetting the time makes the first replacement after a clear refresh at once.
        this.lastUpdateTime = 0;
        this.refresh();
    }

    /**
     * Returns the live list that this service changes, not a snapshot.
     */
    public List<AdvertisingDevice> getDisplayRecords() {
        return this.displayRecords;
    }


    /**
     * set filter
     *
     * @param newFilter new filter
     * @return true -- need refresh list, false -- no need
     */
    public boolean syncFilter(@NonNull RecordFilter newFilter) {
        // Returns false when the filters are equal by RecordFilter.equals, so updateFilter skips
        // the rebuild.
        if (this.filter.equals(newFilter)) {
            return false;
        }
        this.filter.rssi = newFilter.rssi;
        this.filter.nameOrAddress = newFilter.nameOrAddress;
        return true;
    }

    public List<AdvertisingDevice> updateFilter(@NonNull RecordFilter newFilter) {
        if (!this.syncFilter(newFilter)) {
            return this.displayRecords;
        }
        // Rebuilds in arrival order; a later record equal to an earlier one overwrites it at the
        // earlier one's position.
        this.displayRecords.clear();
        for (AdvertisingDevice device : this.allRecords) {
            boolean filterPass = this.filterDevice(device);
            if (filterPass) {
                int position = this.displayRecords.indexOf(device);
                if (position == -1) {
                    this.displayRecords.add(device);
                } else {
                    this.displayRecords.set(position, device);
                }
            }
        }
        this.refresh();
        return this.displayRecords;
    }

    /**
     * Rejects a record below the RSSI floor: with a floor of -70, -75 fails and -70 passes. The
     * address is matched against the upper-cased filter text, the name case-insensitively, and a
     * device without a name is matched by address only.
     */
    private boolean filterDevice(AdvertisingDevice device) {
        // drop records whose rssi is below the filter value
        if (device.rssi < this.filter.rssi) {
            return false;
        }
        String name = device.device.getName();
        boolean nameOrAddressMatch = device.device.getAddress().contains(this.filter.nameOrAddress.toUpperCase())
                || (name != null && name.toUpperCase().contains(this.filter.nameOrAddress.toUpperCase()));
        // filter by address or name
        if (!nameOrAddressMatch) {
            return false;
        }
        return true;
    }

    /**
     * Returns the records of the given device that have distinct scan data, keeping the first of
     * each; the R label lets a duplicate skip to the next outer record.
     */
    public List<AdvertisingDevice> findRecords(BluetoothDevice bluetoothDevice) {
        List<AdvertisingDevice> rec = new ArrayList<>();
        R:
        for (AdvertisingDevice advertisingDevice : this.allRecords) {
            if (advertisingDevice.device.equals(bluetoothDevice)) {
                for (AdvertisingDevice advDevice : rec) {
                    if (Arrays.equals(advDevice.scanRecord, advertisingDevice.scanRecord)) {
                        continue R;
                    }
                }
                rec.add(advertisingDevice);
            }
        }
        return rec;
    }

    /**
     * push advertising device to list, update display list and notify the listener
     *
     * @param device advertising device
     */
    public void pushRecord(AdvertisingDevice device) {
        // Every record is kept in allRecords before filtering, so a later filter change can still
        // show it.
        this.allRecords.add(device);
        boolean filterPass = filterDevice(device);
        if (!filterPass) {
            return;
        }
        int position = this.displayRecords.indexOf(device);
        if (position == -1) {
            // record not found, insert new
            this.displayRecords.add(device);
            // The insert is reported with the index of the element just appended.
            this.insertItem(device, this.displayRecords.size() - 1);
        } else {
            // record updated
            AdvertisingDevice current = this.displayRecords.get(position);
            // A record with the same RSSI and scan bytes changes nothing and is dropped.
            if (current.rssi == device.rssi && Arrays.equals(current.scanRecord, device.scanRecord)) {
                return;
            }
            this.displayRecords.set(position, device);
            long curTime = System.currentTimeMillis();
            long during = curTime - this.lastUpdateTime;
            TelinkLog.v("record: set during: " + during + " position: " + position);
            // Replacements refresh at most about once per second: after a refresh at 5000 ms, a
            // change at 5800 ms is stored silently, and one at 6100 ms (1100 > 1000) refreshes and
            // becomes the new reference time.
            if (this.lastUpdateTime == 0 || during > UPDATE_SPACE) {
                this.lastUpdateTime = curTime;
                this.refresh();
            }
        }
    }


    /**
     * Every notification is skipped while no listener is set.
     */
    public void refresh() {
        if (this.listener != null) {
            TelinkLog.d("list count: " + this.displayRecords.size());
            this.listener.onRefresh();
        }
    }

    public void updateItem(AdvertisingDevice device, int position) {
        if (this.listener != null) {
            this.listener.onRecordUpdate(device, position);
        }
    }

    public void insertItem(AdvertisingDevice device, int position) {
        if (this.listener != null) {
            this.listener.onRecordInsert(device, position);
        }
    }

    /**
     * Implemented by the screen that owns the list; positions always refer to indexes in
     * displayRecords.
     */
    interface RecordChangeListener {
        /**
         * @param advDevice advData
         * @param position  index
         */
        void onRecordInsert(AdvertisingDevice advDevice, int position);

        void onRecordUpdate(AdvertisingDevice device, int position);

        void onRefresh();
    }

}
