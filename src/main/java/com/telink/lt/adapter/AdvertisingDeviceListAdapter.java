/*
 * Binds each AdvertisingDevice in a caller-owned list to one row showing its name, address, RSSI
 * and the scan record as hex. Row clicks come from the base adapter and report only the position,
 * so the caller indexes its own list to find the device. The list is read at bind time and for the
 * count, so changes made by the caller show after a notify call.
 */
package com.telink.lt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telink.lt.AdvertisingDevice;
import com.telink.lt.R;
import com.telink.ota.util.Arrays;

import java.util.List;

/**
 * shows the list it is given, one row per record
 */
public class AdvertisingDeviceListAdapter extends BaseRecyclerViewAdapter<AdvertisingDeviceListAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * The caller's list itself is kept, not a copy, so both sides see the same entries.
     */
    private final List<AdvertisingDevice> mDevices;

    public AdvertisingDeviceListAdapter(Context context, List<AdvertisingDevice> devices) {
        this.mContext = context;
        this.mDevices = devices;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_advertising_device, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Must stay first so each bound row gets the base adapter's click handler.
        super.onBindViewHolder(holder, position);
        AdvertisingDevice advDevice = mDevices.get(position);
        String name = advDevice.device.getName();
        // Devices that report a null or empty name show as Unknown.
        holder.tv_name.setText(name == null || name.equals("") ? "Unknown" : name);
        holder.tv_address.setText(advDevice.device.getAddress());
        holder.tv_rssi.setText(mContext.getString(R.string.rssi_desc, advDevice.rssi));
        // The hex string uses an empty separator, so the bytes run together with no spaces.
        holder.tv_record.setText(Arrays.bytesToHexString(advDevice.scanRecord, ""));
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name, tv_address, tv_rssi, tv_record;

        ViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_address = itemView.findViewById(R.id.tv_address);
            tv_rssi = itemView.findViewById(R.id.tv_rssi);
            tv_record = itemView.findViewById(R.id.tv_record);
        }
    }
}
