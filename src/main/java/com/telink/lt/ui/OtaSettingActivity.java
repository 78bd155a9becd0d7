/*
 * Edits the OTA settings held by OtaSettingService. onCreate reads the device's GATT services from
 * the launching intent, builds the views, and loads the stored OtaSetting into them through
 * setData. Checkbox and radio listeners show or hide the sections that depend on them, dialogs
 * pick a service and characteristic from the passed services, and FileSelectActivity returns the
 * firmware and descriptor paths through onActivityResult. getInputSetting validates the widgets
 * and builds a new OtaSetting, or returns null at the first missing or bad input. saveSettings
 * stores that setting, while the back key compares it with the stored one and asks before leaving.
 */
package com.telink.lt.ui;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.telink.lt.OtaSettingService;
import com.telink.lt.R;
import com.telink.lt.TelinkLog;
import com.telink.lt.ui.file.FileSelectActivity;
import com.telink.ota.foundation.OtaProtocol;
import com.telink.ota.foundation.OtaSetting;
import com.telink.ota.util.Arrays;

import java.util.List;

public class OtaSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The two request codes tell onActivityResult whether a returned path is the firmware bin or
     * the secure-boot descriptor.
     */
    private static final int REQUEST_CODE_SELECT_OTA_BIN = 1;
    private static final int REQUEST_CODE_SELECT_DESCRIPTOR = 2;

    private RadioButton rb_legacy, rb_extend;
    private CheckBox cb_ver_comp, cb_send_version, cb_send_fw_index, cb_secure_boot, cb_bootloader;
    private EditText et_len, et_version, et_fw_index;
    private LinearLayout ll_extend_config, ll_fw_index_input, ll_desc;

    private TextView tv_speed_desc, tv_select_file, tv_select_descriptor;
    private TextView tv_service, tv_char;
    private SeekBar sb_speed;

    /**
     * Either a service from the passed list or, when the saved UUID is not in that list, a new
     * BluetoothGattService carrying only that UUID and no characteristics.
     */
    private BluetoothGattService selectedService;
    private BluetoothGattCharacteristic selectedCharacteristic;
    /**
     * This is null when the intent has no "services" extra. In that case showServicesDialog
     * refuses to open and setData's matching loop is skipped.
     */
    private List<BluetoothGattService> services;

    /**
     * A null path means nothing has been picked. getInputSetting rejects a null bin path always,
     * and a null descriptor path when secure boot is checked.
     */
    private String selectedBinPath;
    private String selectedDescriptorPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_setting);
        this.services = this.getIntent().getParcelableArrayListExtra("services");
        this.setTitle("OTA Settings");
        this.enableBackNav(true);
        this.initView();
        // setData runs after initView because it writes into the widgets that initView looks up.
        this.setData(OtaSettingService.getInstance().get());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Wires the toolbar menu so that the reset item reloads defaults into the form.
     */
    private void initTitle() {
        Toolbar toolbar = this.findViewById(R.id.title_bar);
        toolbar.inflateMenu(R.menu.menu_ota_settings);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.item_setting_reset) {
                    resetSettings();
                }
                // Returning false reports the menu click as not consumed, even after a reset.
                return false;
            }
        });
    }

    private void initView() {
        this.initTitle();
        this.findViewById(R.id.btn_save).setOnClickListener(this);

        this.tv_speed_desc = this.findViewById(R.id.tv_speed_desc);
        this.sb_speed = this.findViewById(R.id.sb_speed);

        this.tv_select_file = this.findViewById(R.id.tv_select_file);
        tv_select_file.setOnClickListener(this);

        // Keeps the speed text in step with the bar while the user drags it. The value read back
        // later is the progress itself.
        this.sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_speed_desc.setText(getString(R.string.speed_desc, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        this.tv_service = this.findViewById(R.id.tv_service);
        this.tv_char = this.findViewById(R.id.tv_characteristic);
        this.tv_service.setOnClickListener(this);
        this.tv_char.setOnClickListener(this);

        this.ll_fw_index_input = this.findViewById(R.id.ll_fw_index_input);

        this.ll_extend_config = this.findViewById(R.id.ll_extend_config);
        this.rb_legacy = this.findViewById(R.id.rb_legacy);
        this.rb_extend = this.findViewById(R.id.rb_extend);

        // Both radio buttons share one listener, and it reads rb_extend rather than its own
        // isChecked argument. The Extend section is therefore shown correctly whichever button
        // fired.
        this.rb_legacy.setOnCheckedChangeListener(PROTOCOL_CHANGE_LISTENER);
        this.rb_extend.setOnCheckedChangeListener(PROTOCOL_CHANGE_LISTENER);

        this.et_len = this.findViewById(R.id.et_len);
        this.et_version = this.findViewById(R.id.et_version);
        this.cb_ver_comp = this.findViewById(R.id.cb_ver_comp);
        this.cb_send_version = this.findViewById(R.id.cb_send_version);
        this.cb_send_fw_index = this.findViewById(R.id.cb_send_fw_index);
        this.et_fw_index = this.findViewById(R.id.et_fw_index);

        // secure-boot
        this.cb_secure_boot = this.findViewById(R.id.cb_secure_boot);
        // The listener is attached here, before setData calls setChecked, so loading a setting
        // with secure boot enabled reveals the descriptor row.
        this.cb_secure_boot.setOnCheckedChangeListener(SECURE_BOOT_CHANGE_LISTENER);
        this.cb_bootloader = this.findViewById(R.id.cb_bootloader);
        this.ll_desc = this.findViewById(R.id.ll_desc);
        this.tv_select_descriptor = this.findViewById(R.id.tv_select_descriptor);
        this.tv_select_descriptor.setOnClickListener(this);
    }

    /**
     * Writes every widget from otaSetting and resets the service and characteristic selection. It
     * is called at start-up with the stored setting and on reset with a fresh one.
     */
    private void setData(OtaSetting otaSetting) {

        int readInterval = otaSetting.readInterval;
        sb_speed.setProgress(readInterval);
        // The text is also set directly, because setProgress only notifies the listener when the
        // value actually changes.
        this.tv_speed_desc.setText(this.getString(R.string.speed_desc, readInterval));

        // The saved UUIDs become the selection again, taken from the device's services when it
        // has the saved one, so saving without a new pick keeps them; without them the defaults
        // are shown.
        this.selectedService = null;
        this.selectedCharacteristic = null;
        this.tv_service.setText("service: use default");
        this.tv_char.setText("characteristic: use default");
        if (otaSetting.serviceUUID != null) {
            this.tv_service.setText(otaSetting.serviceUUID.toString());
            // The built object is replaced by the device's own service when one has the same UUID,
            // so its characteristics become pickable. Without a match, the characteristic dialog
            // lists nothing.
            this.selectedService = new BluetoothGattService(otaSetting.serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; this.services != null && i < this.services.size(); i++) {
                if (this.services.get(i).getUuid().equals(otaSetting.serviceUUID)) {
                    this.selectedService = this.services.get(i);
                }
            }
        }

        if (otaSetting.characteristicUUID != null) {
            this.tv_char.setText(otaSetting.characteristicUUID.toString());
            // Properties and permissions are 0 because this object only carries the UUID for
            // getInputSetting to read back.
            this.selectedCharacteristic = new BluetoothGattCharacteristic(otaSetting.characteristicUUID, 0, 0);
        }

        this.selectedBinPath = otaSetting.firmwarePath;
        // "[NULL]" is only display text. selectedBinPath stays null, so saving is refused until a
        // file is picked.
        this.tv_select_file.setText(this.selectedBinPath == null ? "[NULL]" : this.selectedBinPath);

        // secure-boot
        this.cb_secure_boot.setChecked(otaSetting.secureBootEnable);
        this.selectedDescriptorPath = otaSetting.descriptorPath;
        this.tv_select_descriptor.setText(this.selectedDescriptorPath == null ? "[NULL]" : this.selectedDescriptorPath);

        this.cb_send_version.setChecked(otaSetting.sendOTAVersion);
        // The listener is attached before setChecked so that later toggles resize the form.
        // Visibility is also set explicitly on the next lines, since setChecked fires the listener
        // only when the state changes.
        this.cb_send_fw_index.setOnCheckedChangeListener(FW_INDEX_CHANGE_LISTENER);
        this.cb_send_fw_index.setChecked(otaSetting.sendFwIndex);
        this.cb_bootloader.setChecked(otaSetting.bootloaderModeEnable);
        this.ll_fw_index_input.setVisibility(otaSetting.sendFwIndex ? View.VISIBLE : View.GONE);
        if (otaSetting.sendFwIndex) {
            // The index is masked to 0..255 and printed as two uppercase hex digits. For example,
            // a stored -1 gives 255 and shows "FF", the same form getInputSetting parses.
            this.et_fw_index.setText(String.format("%02X", otaSetting.fwIndex & 0xFF));
        }

        // The version-compare box is loaded for both protocols, since it is saved for both. The
        // other Extend-only fields are loaded only for Extend; with Legacy they keep whatever text
        // they had.
        boolean isLegacy = otaSetting.protocol == OtaProtocol.Legacy;
        this.cb_ver_comp.setChecked(otaSetting.versionCompare);
        if (isLegacy) {
            rb_legacy.setChecked(true);
            this.ll_extend_config.setVisibility(View.GONE);
        } else {
            rb_extend.setChecked(true);
            this.ll_extend_config.setVisibility(View.VISIBLE);
            // The PDU length and the version are written only for Extend. The version is hex with
            // an empty separator, matching the four-character text getInputSetting expects.
            this.et_len.setText("" + otaSetting.pduLength);
            this.et_version.setText(Arrays.bytesToHexString(otaSetting.firmwareVersion, ""));
        }
    }

    private final CompoundButton.OnCheckedChangeListener PROTOCOL_CHANGE_LISTENER = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean isExtendChecked = rb_extend.isChecked();
            ll_extend_config.setVisibility(isExtendChecked ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Shows the hex index field only while "send firmware index" is checked. The field's text is
     * kept when it is hidden.
     */
    private final CompoundButton.OnCheckedChangeListener FW_INDEX_CHANGE_LISTENER = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean isFwIndexSelected = cb_send_fw_index.isChecked();
            ll_fw_index_input.setVisibility(isFwIndexSelected ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Shows the descriptor picker only while secure boot is checked. A path picked earlier
     * survives hiding, but getInputSetting drops it when the box is unchecked.
     */
    private final CompoundButton.OnCheckedChangeListener SECURE_BOOT_CHANGE_LISTENER = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean selected = cb_secure_boot.isChecked();
            ll_desc.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public void onClick(View v) {
        // Dispatches by view ID. Both file rows open the same FileSelectActivity, and only the
        // request code separates their results.
        switch (v.getId()) {
            case R.id.btn_save:
                this.saveSettings();
                break;
            case R.id.tv_service:
                this.showServicesDialog();
                break;
            case R.id.tv_characteristic:
                this.showCharsDialog();
                break;
            case R.id.tv_select_file:
                startActivityForResult(new Intent(this, FileSelectActivity.class), REQUEST_CODE_SELECT_OTA_BIN);
                break;
            case R.id.tv_select_descriptor:
                startActivityForResult(new Intent(this, FileSelectActivity.class), REQUEST_CODE_SELECT_DESCRIPTOR);
                break;
        }
    }

    private void showServicesDialog() {
        if (this.services == null) {
            toastMsg("device not connected");
            return;
        }
        // Dialog items follow the order of the services list, so "which" indexes both items and
        // services.
        final String[] items = new String[this.services.size()];
        for (int i = 0; i < this.services.size(); i++) {
            items[i] = this.services.get(i).getUuid().toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Custom Service");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Choosing the service already selected changes nothing, and the dialog stays
                // open. Any other choice clears the characteristic, because it belonged to the
                // previous service, and shows "not selected".
                if (!services.get(which).equals(selectedService)) {
                    selectedCharacteristic = null;
                    selectedService = services.get(which);
                    tv_char.setText("not selected");
                    tv_service.setText(items[which]);
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    /**
     * Lists the characteristics of the currently selected service. A service rebuilt from a saved
     * UUID with no device match yields an empty list.
     */
    private void showCharsDialog() {
        if (this.selectedService == null) {
            toastMsg("select service first");
            return;
        }
        final List<BluetoothGattCharacteristic> characteristics = this.selectedService.getCharacteristics();
        final String[] items = new String[characteristics.size()];
        for (int i = 0; i < characteristics.size(); i++) {
            items[i] = characteristics.get(i).getUuid().toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Custom Characteristic");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedCharacteristic = characteristics.get(which);
                tv_char.setText(items[which]);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onBackPressed() {

        // report tips if current settings have been changed
        OtaSetting localSetting = OtaSettingService.getInstance().get();
        // Validation runs with toasts off, so pressing back never shows input errors. A null
        // result means some required input is missing or out of range.
        OtaSetting inputSetting = getInputSetting(false);

        String errorMsg = null;
        if (inputSetting == null) {
            errorMsg = "Setting info is not complete, confirm to exit without save?";
        } else if (!localSetting.equals(inputSetting)) {
            errorMsg = "Setting info has been modified, confirm to exit without save?";
        }

        if (errorMsg != null) {
            this.showConfirmDialog(errorMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming leaves without saving and without setting a result. Cancelling
                    // keeps the user on the screen.
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only the form is reset. The stored setting is unchanged until the user saves.
     */
    private void resetSettings() {
        toastMsg("reset setting");
        setData(new OtaSetting());
    }

    /**
     * The checks run in a fixed order and return null at the first failure. isToast decides
     * whether that failure is reported, which is true for save and false for the back key.
     */
    private OtaSetting getInputSetting(boolean isToast) {
        if (selectedBinPath == null) {
            if (isToast)
                toastMsg("please select bin !");
            return null;
        }

        if (cb_secure_boot.isChecked() && selectedDescriptorPath == null) {
            if (isToast)
                toastMsg("please select descriptor bin !");
            return null;
        }

        // Legacy keeps these values, a PDU length of 16 and no version bytes, because only the
        // Extend branch reads the length and version fields.
        int len = 16;
        byte[] versionArr = null;

        OtaProtocol protocol = rb_extend.isChecked() ? OtaProtocol.Extend : OtaProtocol.Legacy;

        if (protocol == OtaProtocol.Extend) {
            String lenInput = this.et_len.getText().toString().trim();
            if (TextUtils.isEmpty(lenInput)) {
                if (isToast)
                    toastMsg("input pdu length !");
                return null;
            }
            len = Integer.parseInt(lenInput);
            // The length must be a multiple of 16 from 16 to 240. For example, 32 passes, 40 fails
            // (40 % 16 = 8) and 256 fails.
            if (len < 16 || len > 240 || len % 16 != 0) {
                if (isToast)
                    toastMsg("input pdu input error !");
                return null;
            }

            String versionInput = this.et_version.getText().toString().trim();
            if (TextUtils.isEmpty(versionInput)) {
                if (isToast)
                    toastMsg("input version !");
                return null;
            }

            // The version text must be exactly four characters. It is then converted by
            // Arrays.hexToBytes.
            if (versionInput.length() != 4) {
                if (isToast)
                    toastMsg("version length error !");
                return null;
            }

            versionArr = Arrays.hexToBytes(versionInput);
        }

        byte fwIndex = 0;
        // The hex text is parsed in base 16 and narrowed to a byte. For example, "A0" gives 160,
        // stored as the byte -96, which setData masks back to "A0".
        if (cb_send_fw_index.isChecked()) {
            String fwIndexInput = this.et_fw_index.getText().toString().trim();
            if (TextUtils.isEmpty(fwIndexInput)) {
                if (isToast) {
                    toastMsg("input firmware index !");
                }
                return null;
            }
            // index is shown as an unsigned hex byte (00..FF)
            fwIndex = (byte) Integer.parseInt(fwIndexInput, 16);
        }

        OtaSetting setting = new OtaSetting();
        setting.pduLength = len;
        setting.firmwareVersion = versionArr;
        setting.versionCompare = cb_ver_comp.isChecked();
        setting.sendOTAVersion = cb_send_version.isChecked();
        setting.sendFwIndex = cb_send_fw_index.isChecked();
        setting.bootloaderModeEnable = this.cb_bootloader.isChecked();

        // fwIndex is copied only when sending is enabled. Otherwise the field keeps the value new
        // OtaSetting() gives it.
        if (setting.sendFwIndex) {
            setting.fwIndex = fwIndex;
        }

        // Service and characteristic UUIDs come from the selection, which setData restores from
        // the saved setting and the pickers change.
        if (this.selectedService != null) {
            setting.serviceUUID = this.selectedService.getUuid();
        }

        if (this.selectedCharacteristic != null) {
            setting.characteristicUUID = this.selectedCharacteristic.getUuid();
        }

        setting.protocol = protocol;
        setting.firmwarePath = this.selectedBinPath;
        setting.readInterval = this.sb_speed.getProgress();
        setting.versionCompare = this.cb_ver_comp.isChecked();
        setting.secureBootEnable = this.cb_secure_boot.isChecked();
        // The descriptor path is recorded only with secure boot on, so a path picked while the box
        // was unchecked is not saved.
        if (setting.secureBootEnable) {
            setting.descriptorPath = this.selectedDescriptorPath;
        }

        return setting;
    }

    /**
     * On invalid input the screen stays open with a toast. On success the setting is stored,
     * RESULT_OK is returned to the caller, and the activity closes.
     */
    private void saveSettings() {
        OtaSetting setting = this.getInputSetting(true);
        if (setting != null) {
            OtaSettingService.getInstance().updateSettings(this, setting);
            setResult(RESULT_OK);
            Toast.makeText(this.getApplicationContext(), "save success", Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the current paths unchanged. A successful pick takes the path
        // from the "Result" extra.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_SELECT_OTA_BIN) {
            this.selectedBinPath = data.getStringExtra("Result");
            this.tv_select_file.setText(this.selectedBinPath);
            TelinkLog.d(this.selectedBinPath);
        } else if (requestCode == REQUEST_CODE_SELECT_DESCRIPTOR) {
            this.selectedDescriptorPath = data.getStringExtra("Result");
            this.tv_select_descriptor.setText(this.selectedDescriptorPath);
            TelinkLog.d(this.selectedDescriptorPath);
        }
    }
}
