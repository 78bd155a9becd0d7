/*
 * Checks MainActivity's scan screen under Robolectric: title and default filter, the version menu
 * item, listing advertisers from scan results, the ten-second scan stop, the filter dialog and its
 * persistence, and opening OtaActivity from a row. Scan results are pushed straight into the
 * callback of the scanner's first active scan, and the main looper is idled so the list updates.
 * The RecyclerView is measured and laid out by hand before rows are read.
 */
package com.telink.lt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telink.lt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The scan screen as MainActivity shows it; the radio is Robolectric's scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

    /**
     * Raw advertising data passed to ScanRecord.parseFromBytes; rows show the record as hex.
     */
    private static final byte[] RECORD = {0x02, 0x01, 0x06};

    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private MainActivity activity;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = adapter.getBluetoothLeScanner();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Clicks every ImageButton in the toolbar, which is expected to start or stop the scan.
     */
    private void toggleScan() {
        Toolbar toolbar = activity.findViewById(R.id.title_bar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Needs a running scan: get(0) fails when no scan is active.
     */
    private BluetoothDevice advertise(String address, String name, int rssi, byte[] record) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(scanner).getActiveScans().get(0).scanCallback()
                .onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L));
        // Idles so results handed on to the main thread reach the list.
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.rv_list);
        // Rows become children only after measure and layout; 480 by 800 leaves room for every row
        // these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rowText(int position, int viewId) {
        // position is a child index, equal to the adapter position while all rows fit on screen.
        return ((TextView) list().getChildAt(position).findViewById(viewId)).getText().toString();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void startShowsScanScreen() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdvScanFragment);
        assertEquals("Advertising Devices", text(R.id.tv_title));
        // The default filter has threshold -100 and no name text.
        assertEquals("filter: rssi >= -100", text(R.id.tv_filter));
    }

    @Test
    public void versionMenuTitle() {
        Toolbar toolbar = activity.findViewById(R.id.title_bar);
        // The scan item's title shows the app version.
        assertEquals("V1.0.0", toolbar.getMenu().findItem(R.id.item_scan).getTitle().toString());
    }

    @Test
    public void scanListsEachAdvertiserOnceAndToggles() {
        toggleScan();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_refreshing).getVisibility());
        // Starting the scan shows the progress bar before any result arrives.
        advertise("AA:BB:CC:DD:EE:01", "alpha", -50, RECORD);
        advertise("AA:BB:CC:DD:EE:02", null, -60, RECORD);
        // Same address again: the row is updated, not added, so it shows rssi -40 and the new
        // record 020105.
        advertise("AA:BB:CC:DD:EE:01", "alpha", -40, new byte[]{0x02, 0x01, 0x05});

        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("alpha", rowText(0, R.id.tv_name));
        assertEquals("rssi: -40 dBm", rowText(0, R.id.tv_rssi));
        assertEquals("020105", rowText(0, R.id.tv_record));
        // A null device name shows as Unknown.
        assertEquals("Unknown", rowText(1, R.id.tv_name));
        assertEquals("AA:BB:CC:DD:EE:02", rowText(1, R.id.tv_address));

        toggleScan();
        // A second toggle stops the scan and hides the progress bar.
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_refreshing).getVisibility());
    }

    @Test
    public void scanStopsAfterTenSeconds() {
        toggleScan();
        // Ten seconds of clock time must stop the scan without a toggle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }

    @Test
    public void filterKeepsMatchingRowsAndIsReadBack() {
        toggleScan();
        advertise("AA:BB:CC:DD:EE:01", "alpha", -50, RECORD);
        advertise("AA:BB:CC:DD:EE:02", "beta", -60, RECORD);
        advertise("AA:BB:CC:DD:EE:03", "beta", -90, RECORD);

        Toolbar toolbar = activity.findViewById(R.id.title_bar);
        toolbar.getMenu().performIdentifierAction(R.id.item_filter, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sb_rssi)).setProgress(70);
        ((EditText) dialog.findViewById(R.id.et_name_address)).setText("BETA");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The extra 100 ms lets any delayed list refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("filter: rssi >= -70, name/address: BETA", text(R.id.tv_filter));
        // alpha fails the name, and the -90 beta fails the rssi threshold, leaving only the :02
        // device.
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("AA:BB:CC:DD:EE:02", rowText(0, R.id.tv_address));

        // A fresh activity shows the same filter, so the filter is stored, not only held in
        // memory.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("filter: rssi >= -70, name/address: BETA", text(R.id.tv_filter));
    }

    @Test
    public void rowClickStopsScanAndOpensOta() {
        toggleScan();
        BluetoothDevice device = advertise("AA:BB:CC:DD:EE:01", "alpha", -50, RECORD);
        // A row click must both stop the scan and start OtaActivity with the row's device as the
        // device extra.
        list().getChildAt(0).performClick();

        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(device, started.getParcelableExtra("device"));
    }
}
