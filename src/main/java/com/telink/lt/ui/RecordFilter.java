/*
 * Holds an RSSI value and name-or-address text as a serializable value object, defaulting to -100
 * and an empty string. equals and hashCode both use exactly these two fields, so equal filters
 * hash alike.
 */
package com.telink.lt.ui;

import java.io.Serializable;
import java.util.Objects;

public class RecordFilter implements Serializable {

    public int rssi = -100;

    public String nameOrAddress = "";


    public RecordFilter() {
    }

    public RecordFilter(int rssi, String nameOrAddress) {
        this.rssi = rssi;
        this.nameOrAddress = nameOrAddress;
    }

    @Override
    public String toString() {
        return "BeaconFilter{" +
                "rssi=" + rssi +
                ", nameOrAddress='" + nameOrAddress + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecordFilter that = (RecordFilter) o;
        // Objects.equals lets a null nameOrAddress, which the two-argument constructor allows,
        // equal another null.
        return rssi == that.rssi && Objects.equals(nameOrAddress, that.nameOrAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rssi, nameOrAddress);
    }
}
