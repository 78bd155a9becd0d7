/*
 * Shows the Bluetooth LE advertisements found during a timed scan, lets the user filter them by a
 * minimum RSSI and a name or address text, and opens OtaActivity for a tapped device. When the
 * view is created, the filter saved through FileSystem is loaded and copied into the
 * BeaconRecordService singleton, which is initialised with this fragment as its change listener.
 * The service's display list is handed to the list adapter, so the service changes the records and
 * the fragment only sends notify calls. The toolbar navigation icon starts a scan, which clears
 * the records, feeds each result into pushRecord and is stopped again by scanTask after
 * SCAN_PERIOD. Filter edits go from the dialog through onFilterUpdate, which saves them and
 * applies them a moment later.
 */
package com.telink.lt.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telink.lt.AdvertisingDevice;
import com.telink.lt.R;
import com.telink.lt.TelinkLog;
import com.telink.lt.adapter.AdvertisingDeviceListAdapter;
import com.telink.lt.adapter.BaseRecyclerViewAdapter;
import com.telink.ota.util.FileSystem;

import java.util.List;

/**
 * scan Fragment
 */

@SuppressWarnings("deprecation")
public class AdvScanFragment extends BaseFragment implements BeaconRecordService.RecordChangeListener {
    /**
     * Key under which FileSystem stores the serialised RecordFilter; initFilter reads it and
     * onFilterUpdate writes it.
     */
    private static final String FILTER_CACHE_NAME = "com.telink.ble.beacon.filter";
    RecyclerView recyclerView;
    private BluetoothLeScanner leScanner;
    private BluetoothAdapter mBluetoothAdapter;
    private AdvertisingDeviceListAdapter beaconListAdapter;
    private ProgressBar pb_refreshing;
    private TextView tv_filter;
    TextView tv_rssi;
    EditText et_name_address;
    SeekBar sb_rssi;
    private Toolbar toolbar;
    private AlertDialog filterDialog;

    /**
     * Scan length in milliseconds: 10 * 1000 = 10000, so scanTask stops each started scan after
     * ten seconds.
     */
    private static final long SCAN_PERIOD = 10 * 1000;
    /**
     * Carries both the scan timeout and the delayed filter application; it is bound to the thread
     * that creates the fragment.
     */
    private final Handler mScanHandler = new Handler();
    /**
     * True from a successful start until the next stop; the navigation click passes its negation
     * to scanToggle, and item clicks read it to stop a running scan.
     */
    private boolean mScanning = false;

    /**
     * current filter
     */
    private RecordFilter recordFilter = new RecordFilter();


    public AdvScanFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = view.findViewById(R.id.rv_list);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        initFilter();
        // init creates the service's lists and registers this fragment, so it must come before
        // initView, which hands getDisplayRecords() to the adapter; syncFilter then copies the
        // loaded filter so the first scan is already filtered with it.
        BeaconRecordService.getInstance().init(this);
        BeaconRecordService.getInstance().syncFilter(recordFilter);
        initView(view);
        updateFilterText();
    }

    /**
     * Looks up the default adapter and its LE scanner; the platform returns no scanner while
     * Bluetooth is off, and that case yields false.
     */
    public boolean refreshScanner() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        leScanner = mBluetoothAdapter.getBluetoothLeScanner();
        return leScanner != null;
    }

    /**
     * Restores the last saved filter; when nothing is stored it falls back to an RSSI floor of
     * -100 and an empty name or address text.
     */
    private void initFilter() {
        RecordFilter filter = (RecordFilter) FileSystem.readAsObject(getActivity(), FILTER_CACHE_NAME);
        if (filter == null) {
            filter = new RecordFilter(-100, "");
        }
        this.recordFilter = filter;
    }

    private void initView(View rootView) {
        recyclerView = rootView.findViewById(R.id.rv_list);
        pb_refreshing = rootView.findViewById(R.id.pb_refreshing);
        tv_filter = rootView.findViewById(R.id.tv_filter);
        TextView tv_title = rootView.findViewById(R.id.tv_title);
        tv_title.setText(R.string.advertising_title);
        toolbar = rootView.findViewById(R.id.title_bar);
        toolbar.inflateMenu(R.menu.menu_adv);
        // The scan menu item shows the app version text from getAppVersion.
        toolbar.getMenu().findItem(R.id.item_scan).setTitle(getAppVersion());
        toolbar.getMenu().findItem(R.id.item_filter).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showFilterDialog();
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_refresh);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between starting and stopping, so the same icon serves both.
                scanToggle(!mScanning);
            }
        });

        beaconListAdapter = new AdvertisingDeviceListAdapter(getActivity(), BeaconRecordService.getInstance().getDisplayRecords());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(beaconListAdapter);
        beaconListAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A running scan is stopped, which also cancels its pending timeout, before
                // OtaActivity is started.
                if (mScanning) {
                    scanToggle(false);
                }
                // stop scan
                TelinkLog.d("item click: " + position);
                // The position indexes the service's display list, the same list given to the
                // adapter, so the tapped row maps to that record's BluetoothDevice, sent as the
                // "device" extra.
                BluetoothDevice bluetoothDevice = BeaconRecordService.getInstance().getDisplayRecords().get(position).device;
                startActivity(new Intent(getActivity(), OtaActivity.class).putExtra("device", bluetoothDevice));
            }
        });
    }


    @SuppressWarnings("deprecation")
    private void scanToggle(boolean enable) {
        // A pending timeout is removed on every call, so a stop followed by a new start cannot let
        // the earlier scanTask cut the new scan short.
        mScanHandler.removeCallbacks(scanTask);
        try {
            if (enable) {
                TelinkLog.i("ADV#startScan");
                mScanning = true;
                // Both record lists are emptied and onRefresh fires before scanning, so each scan
                // begins with an empty list.
                BeaconRecordService.getInstance().clearData();
                beaconListAdapter.notifyDataSetChanged();
                // The scanner is fetched on the first start and kept for later starts.
                if (this.leScanner == null) {
                    // On failure mScanning is cleared again while the icon and progress bar are
                    // left unchanged.
                    if (!this.refreshScanner()) {
                        mScanning = false;
                        this.toastMsg("scanner error");
                        return;
                    }
                }
                // With no scan filters, every advertisement the scanner reports reaches
                // mScanCallback and is filtered only by the service.
                this.leScanner.startScan(null, buildDefaultScanSettings(), mScanCallback);

                // Arms the timeout that stops this scan after SCAN_PERIOD.
                mScanHandler.postDelayed(scanTask, SCAN_PERIOD);
            } else {
                TelinkLog.i("ADV#stopScan");
                mScanning = false;
                // With Bluetooth switched off the scan has already ended, and only the state is
                // reset.
                if (this.leScanner != null && this.mBluetoothAdapter.isEnabled()) {
                    this.leScanner.stopScan(mScanCallback);
                }
            }
            // Icon and progress bar follow mScanning: stop icon and visible bar while scanning,
            // refresh icon and hidden bar otherwise.
            this.toolbar.setNavigationIcon(mScanning ? R.drawable.ic_stop : R.drawable.ic_refresh);
            this.pb_refreshing.setVisibility(mScanning ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            // A start that fails here leaves no scan running.
            mScanning = false;
            this.toastMsg(e.getMessage());
        }
    }

    /**
     * Low-latency mode with a report delay of 0 delivers each result at once; on API 23+ every
     * match is reported with aggressive matching, and on API 26+ extended advertising on all
     * supported PHYs is included as well as legacy.
     */
    private ScanSettings buildDefaultScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setLegacy(false);
            builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
        }
        return builder.build();
    }

    /**
     * Each single result is wrapped in an AdvertisingDevice and passed to pushRecord, which
     * filters it and calls back into onRecordInsert or onRefresh.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BeaconRecordService.getInstance().pushRecord(new AdvertisingDevice(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * When the fragment stops during a scan, the scanner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mScanning) {
            if (this.leScanner != null) {
                this.leScanner.stopScan(mScanCallback);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BeaconRecordService.getInstance().pushRecord(new AdvertisingDevice(device, rssi, scanRecord));
        }
    };

    /**
     * Timeout task posted by scanToggle when a scan starts.
     */
    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            // scanToggle skips the scanner when Bluetooth was switched off meanwhile, and still
            // resets the state.
            scanToggle(false);
        }
    };

    // show advertising filter dialog
    private void showFilterDialog() {
        // The dialog and its views are built on the first call and reused; each later call only
        // reloads the current filter values.
        if (this.filterDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View filterView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_beacon_filter, null);
            builder.setTitle("Scan Filter");
            builder.setView(filterView);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // apply filter
                    onFilterUpdate();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            tv_rssi = filterView.findViewById(R.id.tv_rssi);
            sb_rssi = filterView.findViewById(R.id.sb_rssi);
            sb_rssi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The seek bar holds the RSSI magnitude: progress 70 is shown as -70, and
                    // onFilterUpdate stores it as rssi -70.
                    tv_rssi.setText(getString(R.string.rssi_desc, -progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    tv_rssi.setText(getString(R.string.rssi_desc, -seekBar.getProgress()));
                }
            });
            et_name_address = filterView.findViewById(R.id.et_name_address);
            builder.setCancelable(true);
            this.filterDialog = builder.create();
        }

        // Loads the current filter into the dialog: rssi -100 sets progress 100, and the label
        // shows the stored value with its sign.
        sb_rssi.setProgress(-recordFilter.rssi);
        tv_rssi.setText(getString(R.string.rssi_desc, recordFilter.rssi));
        et_name_address.setText(recordFilter.nameOrAddress);

        this.filterDialog.show();
    }

    /**
     * The summary shows only the RSSI floor when the name or address text is empty, and both
     * values otherwise.
     */
    private void updateFilterText() {
        String filterDesc;
        if (TextUtils.isEmpty(recordFilter.nameOrAddress)) {
            filterDesc = getString(R.string.record_filter_desc_rssi, recordFilter.rssi);
        } else {
            filterDesc = getString(R.string.record_filter_desc_all, recordFilter.rssi, recordFilter.nameOrAddress);
        }
        tv_filter.setText(filterDesc);
    }

    /**
     * Writes the dialog values into this fragment's own recordFilter; the service keeps a separate
     * copy made by syncFilter, so updateFilter can still detect the change.
     */
    private void onFilterUpdate() {
        recordFilter.rssi = -sb_rssi.getProgress();
        recordFilter.nameOrAddress = et_name_address.getText().toString();
        TelinkLog.d("show waiting...");
        showWaitingDialog("applying...");
        // The waiting dialog is shown first and the work runs 100 ms later on mScanHandler, then
        // the dialog is dismissed.
        mScanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TelinkLog.d("filter update: " + recordFilter.toString());
                updateFilterText();
                // Persists the filter so initFilter restores it the next time the view is created.
                FileSystem.writeAsObject(getActivity(), FILTER_CACHE_NAME, recordFilter);
                // The service rebuilds its display list and fires onRefresh only when this filter
                // differs from the one it holds.
                BeaconRecordService.getInstance().updateFilter(recordFilter);
                TelinkLog.d("dismiss waiting...");
                dismissWaitingDialog();
            }
        }, 100);
    }

    /**
     * Builds "V" followed by the package's versionName, or returns an empty string when the lookup
     * throws.
     */
    private String getAppVersion() {
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            String version = info.versionName;
            return "V" + version;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Called by pushRecord after a new record is appended, with the last index of the display
     * list, so only that row is inserted.
     */
    @Override
    public void onRecordInsert(AdvertisingDevice advDevice, int position) {
        TelinkLog.d("onRecordInsert : " + position);
        beaconListAdapter.notifyItemInserted(position);
    }

    /**
     * Redraws the single row at the given position.
     */
    @Override
    public void onRecordUpdate(AdvertisingDevice device, int position) {
        TelinkLog.d("onRecordUpdate : " + position);
        beaconListAdapter.notifyItemChanged(position);
    }

    /**
     * Rebinds the whole list; the service calls this after clearData, after a filter change and
     * for throttled record updates.
     */
    @Override
    public void onRefresh() {
        TelinkLog.d("onRefresh");
        beaconListAdapter.notifyDataSetChanged();
    }
}
