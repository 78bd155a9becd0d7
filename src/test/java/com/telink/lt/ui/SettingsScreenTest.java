/*
 * Drives the OTA settings screen and its file picker under Robolectric the way a user would. Each
 * test first seeds the stored OtaSetting. It then opens OtaActivity, clicks its settings icon and
 * builds OtaSettingActivity from the intent that click recorded. After that it clicks, types and
 * reads views. Robolectric only records started activities, so each picker result is handed back
 * with receiveResult. Saved values are then read back through OtaSettingService.
 */
package com.telink.lt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.telink.lt.OtaSettingService;
import com.telink.lt.R;
import com.telink.lt.ui.file.FileSelectActivity;
import com.telink.ota.foundation.OtaProtocol;
import com.telink.ota.foundation.OtaSetting;
import com.telink.ota.stub.OtaTargetDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.UUID;

/**
 * The OTA settings screen and the file picker, opened as the OTA screen opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The only service and characteristic the target adds, so picking item 0 in the service and
     * characteristic dialogs must give these.
     */
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    private Context context;
    /**
     * Written into OtaSettingService by each open call; tests set its fields beforehand so the
     * screen starts from non-default values.
     */
    private OtaSetting stored;
    private OtaTargetDevice target;
    private OtaActivity otaActivity;
    private Intent settingsIntent;
    private OtaSettingActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // setUp runs before every test, so each test starts from a fresh default OtaSetting and a
        // target with no connection made yet.
        stored = new OtaSetting();
        target = new OtaTargetDevice(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), 0x0100, SERVICE, CHARACTERISTIC);
    }

    /**
     * the OTA screen (connected or not), then its settings icon
     */
    private void open(boolean connected) {
        // Stored before the activities are built, so both screens start from these values.
        OtaSettingService.getInstance().updateSettings(context, stored);
        otaActivity = Robolectric.buildActivity(OtaActivity.class,
                new Intent(context, OtaActivity.class).putExtra("device", target.device)).setup().get();
        // Idling the main looper for CONNECT_TIME_MS runs the target's delayed connection
        // callback, so OtaActivity sees a connected device. With false the looper is not advanced
        // and the link stays pending.
        if (connected) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OtaTargetDevice.CONNECT_TIME_MS));
        }
        otaActivity.findViewById(R.id.iv_settings).performClick();
        // The click only records the intent. The activity is built from it so OtaActivity's extras
        // reach the settings screen, and the intent is kept so a result can later be returned to
        // OtaActivity under it.
        settingsIntent = shadowOf(otaActivity).getNextStartedActivity();
        activity = Robolectric.buildActivity(OtaSettingActivity.class, settingsIntent).setup().get();
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        // Runs whatever the click posted to the main looper, so dialogs and toasts exist before
        // the test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the activity as an argument because it reads the settings screen, the picker and the
     * OTA screen.
     */
    private String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private void input(int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    private void check(int viewId) {
        ((CheckBox) activity.findViewById(viewId)).setChecked(true);
    }

    private int visibility(int viewId) {
        return activity.findViewById(viewId).getVisibility();
    }

    /**
     * Uses the most recent dialog, that is the one the last click opened, and clicks the given row
     * of its list.
     */
    private void pickItem(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Skips the picker UI and returns the path under the "Result" extra with RESULT_OK. The path
     * need not exist on disk for these tests.
     */
    private void pickBin(String path) {
        click(R.id.tv_select_file);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("Result", path));
    }

    /**
     * A refusal means the toast shows exactly this text and the screen has not started finishing.
     */
    private void assertSaveRefused(String toast) {
        click(R.id.btn_save);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /**
     * Checks that the click launched FileSelectActivity, then builds the picker from that very
     * intent so it gets whatever extras the settings screen sent.
     */
    private FileSelectActivity picker(int requestViewId) throws Exception {
        click(requestViewId);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileSelectActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FileSelectActivity.class, intent).setup().get();
    }

    /**
     * Rows are matched with equals on the list item, so a folder must be named as listed, with its
     * trailing slash. The first match is clicked, and a missing name fails the test.
     */
    private void pickFile(FileSelectActivity picker, String name) {
        ListView list = picker.findViewById(R.id.lv_files);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void saveWithPickedFileAndReadBack() throws Exception {
        // Created in Robolectric's external storage folder, where the picker starts listing.
        File bin = new File(Environment.getExternalStorageDirectory(), "fw.bin");
        assertTrue(bin.createNewFile());
        open(false);
        // "[NULL]" is what the field shows with no path set, and the default protocol keeps the
        // extended fields hidden.
        assertEquals("[NULL]", text(activity, R.id.tv_select_file));
        assertEquals(View.GONE, visibility(R.id.ll_extend_config));

        FileSelectActivity picker = picker(R.id.tv_select_file);
        pickFile(picker, "fw.bin");
        // Returns the picker's own result code and intent to the settings screen under the
        // picker's intent, as Android would deliver it.
        shadowOf(activity).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertEquals(bin.getAbsolutePath(), text(activity, R.id.tv_select_file));

        // Choosing the Extend option is what reveals the extended fields.
        click(R.id.rb_extend);
        assertEquals(View.VISIBLE, visibility(R.id.ll_extend_config));
        input(R.id.et_len, "32");
        // Four hex digits; saveChecksEachInput shows that "01" is refused for its length.
        input(R.id.et_version, "0102");
        check(R.id.cb_send_fw_index);
        assertEquals(View.VISIBLE, visibility(R.id.ll_fw_index_input));
        // Read as hex: it is saved as 0x0A (10) and shown again as "0A" in the OTA summary.
        input(R.id.et_fw_index, "0A");
        ((SeekBar) activity.findViewById(R.id.sb_speed)).setProgress(4);
        assertEquals("read interval: 4", text(activity, R.id.tv_speed_desc));
        click(R.id.btn_save);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        OtaSetting saved = OtaSettingService.getInstance().load(context);
        assertEquals(bin.getAbsolutePath(), saved.firmwarePath);
        assertEquals(OtaProtocol.Extend, saved.protocol);
        assertEquals(32, saved.pduLength);
        assertEquals(0x0A, saved.fwIndex);
        assertEquals(4, saved.readInterval);

        // Handing RESULT_OK back to OtaActivity under the settings intent makes it rebuild its
        // summary from the stored setting.
        shadowOf(otaActivity).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        String summary = text(otaActivity, R.id.tv_setting_info);
        assertTrue(summary, summary.contains("bin path: " + bin.getAbsolutePath()));
        assertTrue(summary, summary.contains("pdu length: 32"));
        assertTrue(summary, summary.contains("firmware index: 0A"));
    }

    @Test
    public void saveChecksEachInput() {
        open(false);
        // The order of checks is fixed: the bin, then the descriptor when secure boot is on, the
        // PDU length (present, then valid), the version (present, then length) and the firmware
        // index when it is to be sent. Each step fills in just enough to reach the next refusal.
        assertSaveRefused("please select bin !");
        pickBin("/sdcard/fw.bin");
        check(R.id.cb_secure_boot);
        assertEquals(View.VISIBLE, visibility(R.id.ll_desc));
        assertSaveRefused("please select descriptor bin !");
        ((CheckBox) activity.findViewById(R.id.cb_secure_boot)).setChecked(false);

        click(R.id.rb_extend);
        assertSaveRefused("input pdu length !");
        input(R.id.et_len, "20");
        // A length of 20 is refused and 240 passes this step; the exact range is not shown here.
        assertSaveRefused("input pdu input error !");
        input(R.id.et_len, "240");
        assertSaveRefused("input version !");
        input(R.id.et_version, "01");
        assertSaveRefused("version length error !");
        input(R.id.et_version, "0001");
        check(R.id.cb_send_fw_index);
        assertSaveRefused("input firmware index !");
    }

    @Test
    public void resetShowsDefaults() {
        // Values that differ from the defaults, so the reset has something visible to undo.
        stored.firmwarePath = "/sdcard/fw.bin";
        stored.readInterval = 2;
        stored.protocol = OtaProtocol.Extend;
        stored.firmwareVersion = new byte[]{1, 2};
        open(false);
        assertEquals(View.VISIBLE, visibility(R.id.ll_extend_config));

        ((Toolbar) activity.findViewById(R.id.title_bar)).getMenu().performIdentifierAction(R.id.item_setting_reset, 0);
        assertEquals("[NULL]", text(activity, R.id.tv_select_file));
        // 8 is the default read interval, the same one a fresh OtaSetting loads with in
        // backAsksBeforeDroppingChanges.
        assertEquals(8, ((SeekBar) activity.findViewById(R.id.sb_speed)).getProgress());
        assertEquals(View.GONE, visibility(R.id.ll_extend_config));
    }

    @Test
    public void servicePickers() {
        open(false);
        // Without a connection, the service picker refuses with a toast and opens no dialog.
        click(R.id.tv_service);
        assertEquals("device not connected", ShadowToast.getTextOfLatestToast());

        // Builds new activities with the link made, since the services come from the connected
        // target.
        open(true);
        click(R.id.tv_characteristic);
        assertEquals("select service first", ShadowToast.getTextOfLatestToast());
        click(R.id.tv_service);
        pickItem(0);
        assertEquals(SERVICE.toString(), text(activity, R.id.tv_service));
        click(R.id.tv_characteristic);
        pickItem(0);
        assertEquals(CHARACTERISTIC.toString(), text(activity, R.id.tv_characteristic));
        pickBin("/sdcard/fw.bin");
        click(R.id.btn_save);

        OtaSetting saved = OtaSettingService.getInstance().load(context);
        assertEquals(SERVICE, saved.getOtaService());
        assertEquals(CHARACTERISTIC, saved.getOtaCharacteristic());

        // Reopens from the saved setting. Leaving without a change finishes at once, and picking
        // the same characteristic again must leave the stored setting equal to saved, compared
        // with OtaSetting's equals.
        stored = saved;
        open(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        open(true);
        click(R.id.tv_characteristic);
        pickItem(0);
        click(R.id.btn_save);
        assertEquals(saved, OtaSettingService.getInstance().load(context));
    }

    @Test
    public void backAsksBeforeDroppingChanges() {
        // With nothing changed, back finishes right away without a dialog.
        stored.firmwarePath = "/sdcard/fw.bin";
        open(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        open(false);
        ((SeekBar) activity.findViewById(R.id.sb_speed)).setProgress(3);
        Toolbar toolbar = activity.findViewById(R.id.title_bar);
        // The toolbar's navigation button has no id, so it is found as the ImageButton child of
        // the toolbar.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        // The positive button drops the change. After idling, the screen finishes and the store
        // still holds the default 8, not the 3 that was on screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(8, OtaSettingService.getInstance().load(context).readInterval);
    }

    @Test
    public void pickerSteps() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // "z-folder" sorts after "a.bin" by name, yet it is expected at row 0, so folders are
        // listed ahead of files.
        File folder = new File(root, "z-folder");
        assertTrue(folder.mkdirs());
        assertTrue(new File(root, "a.bin").createNewFile());
        assertTrue(new File(folder, "desc.bin").createNewFile());
        open(false);
        // Secure boot must be on, otherwise the descriptor field is hidden.
        check(R.id.cb_secure_boot);
        FileSelectActivity picker = picker(R.id.tv_select_descriptor);

        ListView list = picker.findViewById(R.id.lv_files);
        assertEquals("z-folder/", list.getItemAtPosition(0));
        assertEquals(root.getAbsolutePath(), text(picker, R.id.tv_path));
        pickFile(picker, "z-folder/");
        assertEquals(folder.getAbsolutePath(), text(picker, R.id.tv_path));
        // Back first climbs one folder. Only at the start folder does a second back close the
        // picker, with RESULT_CANCELED.
        picker.onBackPressed();
        assertEquals(root.getAbsolutePath(), text(picker, R.id.tv_path));
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        // A new picker starts again at the root, so z-folder has to be opened once more before
        // desc.bin is listed.
        picker = picker(R.id.tv_select_descriptor);
        pickFile(picker, "z-folder/");
        pickFile(picker, "desc.bin");
        // Clicking a file ends the picker at once with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(activity).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(new File(folder, "desc.bin").getAbsolutePath(), text(activity, R.id.tv_select_descriptor));
    }
}
