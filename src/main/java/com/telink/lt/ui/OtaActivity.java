/*
 * Connects to the Bluetooth LE device passed in the launching intent, shows the stored OTA
 * settings and runs a firmware update through an OtaController that shares the activity's
 * GattConnection. In plain mode the OTA button starts the controller directly. In bootloader mode
 * the activity first writes a start opcode and waits for the link to drop. It then scans for an
 * address derived from the device MAC, connects to it with up to three retries, and starts the
 * controller 500 ms after connecting. Callbacks change isOtaRunning and blState, and view updates
 * go through mInfoHandler messages or runOnUiThread.
 */
package com.telink.lt.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.telink.lt.OtaSettingService;
import com.telink.lt.R;
import com.telink.lt.TelinkLog;
import com.telink.ota.ble.Command;
import com.telink.ota.ble.GattConnection;
import com.telink.ota.ble.OtaController;
import com.telink.ota.foundation.Opcode;
import com.telink.ota.foundation.OtaProtocol;
import com.telink.ota.foundation.OtaSetting;
import com.telink.ota.foundation.OtaStatusCode;
import com.telink.ota.util.Arrays;

import java.util.UUID;

public class OtaActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The device from the intent's "device" extra; plain OTA connects to it and the bootloader
     * address is derived from its MAC.
     */
    private BluetoothDevice device;
    private ProgressBar pb_ota;
    private TextView tv_info;
    private TextView selectFile;
    private TextView tv_progress;
    private TextView tv_mtu;
    private Button btn_ota;
    private ImageView iv_settings;

    private OtaController mOtaController;

    private static final int REQUEST_CODE_OTA_SETTING = 1;
    private static final int MSG_PROGRESS = 11;
    private static final int MSG_INFO = 12;
    private static final int MSG_MTU_UPDATE = 14;

    private ImageView iv_visible;
    private TextView tv_setting_info;
    private OtaSetting otaSetting;
    private Button btn_connect_action;
    private TextView tv_connection;
    private TextView tv_device_info;
    private TextView tv_fw_info;
    private ProgressBar pb_connecting;

    private GattConnection mGattConnection;

    /**
     * Set on every connection-state callback; the connect button reads it to choose between
     * connect and disconnect.
     */
    boolean isConnected = false;
    /**
     * True from the OTA button press until a complete status, a disconnect that ends the OTA, or
     * the scan timeout; while false, connection callbacks only update the connection views.
     */
    private boolean isOtaRunning = false;

    private static final int MSG_CONNECTION = 13;

    /**
     * Bootloader OTA runs through these states in order. IDLE moves to SEND_FIRST_START when the
     * start command is written, and the device is then expected to drop the link. SCAN looks for
     * blMac. RECONNECT connects to the device found. START hands over to the OtaController. A success
     * status (code 0) or a scan timeout returns the state to IDLE.
     */
    private static final int BL_OTA_STATE_IDLE = 0x00;
    private static final int BL_OTA_STATE_SEND_FIRST_START = 0x01;
    private static final int BL_OTA_STATE_SCAN = 0x02;
    private static final int BL_OTA_STATE_RECONNECT = 0x03;
    private static final int BL_OTA_STATE_START = 0x04;

    /**
     * The first bootloader connect is followed by at most three retries on disconnect, so there
     * are four attempts in all before the OTA stops.
     */
    private static final int MAX_BL_RECONNECT = 0x03;

    /**
     * Delay in milliseconds before scanTask ends an unsuccessful bootloader scan.
     */
    private static final long SCAN_PERIOD = 10 * 1000;

    /**
     * Compared with scan results using equalsIgnoreCase, so the letter case produced by
     * bytesToHexString does not matter.
     */
    private String blMac;
    /**
     * Set only when the scan finds blMac; reconnect retries and the connect button target it while
     * in the RECONNECT state.
     */
    private BluetoothDevice bootloaderDevice;
    private BluetoothAdapter bluetoothAdapter;

    private boolean isSettingVisible = true;
    /**
     * Separate from isBlScanning(); the scan callback checks this field, so results delivered
     * after stopScan are ignored.
     */
    private boolean isBlScanning;
    private int blState = BL_OTA_STATE_IDLE;
    private int blReconnectRetry = 0;

    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity, the
     * main thread. Every view update from a message runs there.
     */
    private Handler mInfoHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_PROGRESS) {
                // msg.obj is the boxed Integer sent by onOtaProgressUpdate, so the cast below
                // unboxes it.
                tv_progress.setText(msg.obj + "%");
                pb_ota.setProgress((int) msg.obj);
            } else if (msg.what == MSG_INFO) {
                String infoText = (String) msg.obj;
                // Appends to the log; only the OTA button resets the text with setText.
                tv_info.append("\n" + infoText);
            } else if (msg.what == MSG_CONNECTION) {
                int state = msg.arg1;
                // arg1 carries the connection state; arg2 holds the status code, which is not
                // shown.
                String connectionPrompt = state == GattConnection.STATE_CONNECTED ? "disconnect" : "connect";
                btn_connect_action.setText(connectionPrompt);
                tv_connection.setText(getConnectionDesc(state));
            } else if (msg.what == MSG_MTU_UPDATE) {
                int mtu = (int) msg.obj;
                tv_mtu.setText(getString(R.string.mtu_desc, mtu));
            }
        }
    };

    /**
     * Posted by scanBlDevice and removed when the bootloader device is found or the activity is
     * destroyed.
     */
    private Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            appendLog("scan timeout");
            stopScan();
            // The bootloader device was not found, so the OTA ends and the buttons unlock.
            blState = BL_OTA_STATE_IDLE;
            isOtaRunning = false;
            updateUI();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        Intent intent = getIntent();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        device = intent.getParcelableExtra("device");
        // With no device there is nothing to connect to, so the activity finishes before any views
        // or connection are set up.
        if (device == null) {
            finish();
            Toast.makeText(getApplicationContext(), "device null", Toast.LENGTH_SHORT).show();
            return;
        }
        initBootloaderMac();
        initViews();
        enableBackNav(true);
        setTitle("OTA");
        // Settings must be loaded before updateSettingInfo reads them through get().
        OtaSettingService.getInstance().load(this);
        updateSettingInfo();
        mGattConnection = new GattConnection(this);
        // The callback is set before connect, so the first state change is not missed.
        mGattConnection.setConnectionCallback(CONN_CB);
        mGattConnection.connect(device);
        // The controller wraps the same connection, so OTA traffic uses the link this activity
        // opened.
        mOtaController = new OtaController(mGattConnection);
        mOtaController.setOtaCallback(OTA_CB);
    }

    private void initBootloaderMac() {
        // The colon-free MAC becomes six bytes. Bytes 0 and 1 are overwritten and the lowest bit
        // of byte 5 is flipped, so 11:33:44:55:66:67 gives C1:22:44:55:66:66.
        byte[] macBytes = Arrays.hexToBytes(device.getAddress().replace(":", ""));
        macBytes[0] = (byte) 0xC1;
        macBytes[1] = (byte) 0x22;
        macBytes[5] ^= 0x01;
        blMac = Arrays.bytesToHexString(macBytes, ":");
        TelinkLog.d("blMac - " + blMac);
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.title_bar);
        toolbar.inflateMenu(R.menu.menu_ota);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.item_refresh_cache) {
                    if (mGattConnection != null) {
                        mGattConnection.refreshCache();
                    }
                }
                // Returning false reports the menu click as not consumed.
                return false;
            }
        });

        selectFile = findViewById(R.id.selectFile);
        tv_info = findViewById(R.id.info);
        tv_progress = findViewById(R.id.progress);
        tv_mtu = findViewById(R.id.tv_mtu);
        btn_ota = findViewById(R.id.btn_ota);
        iv_settings = findViewById(R.id.iv_settings);
        iv_visible = findViewById(R.id.iv_visible);
        tv_setting_info = findViewById(R.id.tv_setting_info);
        btn_connect_action = findViewById(R.id.btn_connect_action);
        tv_connection = findViewById(R.id.tv_connection);
        tv_device_info = findViewById(R.id.tv_device_info);
        tv_fw_info = findViewById(R.id.tv_fw_info);
        // A null or empty name is shown as "Unknown", followed by the address in parentheses.
        tv_device_info.setText(((device.getName() == null || device.getName().equals("")) ? "Unknown" : device.getName()) + "(" + device.getAddress() + ")");
        selectFile.setOnClickListener(this);
        btn_ota.setOnClickListener(this);
        btn_connect_action.setOnClickListener(this);
        pb_connecting = findViewById(R.id.pb_connecting);
        pb_ota = findViewById(R.id.pb_ota);
        iv_settings.setOnClickListener(this);
        iv_visible.setOnClickListener(this);
    }

    /**
     * Rebuilds the settings summary as HTML. Titles are plain text and each value is wrapped in a
     * colored font tag ending in <br>. HTML treats the "\n" in titles as whitespace, so the line
     * breaks come from the <br> tags.
     */
    private void updateSettingInfo() {
        otaSetting = OtaSettingService.getInstance().get();
        StringBuilder sb = new StringBuilder();
        appendTitle(sb, "\tservice: ");
        // A null UUID shows a "use default" label instead of a value.
        if (otaSetting.serviceUUID != null) {
            appendContent(sb, otaSetting.serviceUUID.toString());
        } else {
            appendContent(sb, "[use default(1912)]");
        }
        appendTitle(sb, "\n\tcharacteristic: ");
        if (otaSetting.characteristicUUID != null) {
            appendContent(sb, otaSetting.characteristicUUID.toString());
        } else {
            appendContent(sb, "[use default(2B12)]");
        }
        appendTitle(sb, "\n\tread interval: ");
        appendContent(sb, otaSetting.readInterval + "");
        appendTitle(sb, "\n\tbin path: ");
        if (otaSetting.firmwarePath != null) {
            appendContent(sb, otaSetting.firmwarePath);
        } else {
            appendContent(sb, "error - file not selected");
        }
        appendTitle(sb, "\n\tsecure boot: ");
        appendContent(sb, otaSetting.secureBootEnable + "");
        if (otaSetting.secureBootEnable) {
            appendTitle(sb, "\n\tRun Code Description file: ");
            appendContent(sb, otaSetting.descriptorPath);
        }
        appendTitle(sb, "\n\tsend firmware index: ");
        appendContent(sb, otaSetting.sendFwIndex + "");
        if (otaSetting.sendFwIndex) {
            appendTitle(sb, "\n\t\tfirmware index: ");
            // Shown as two uppercase hex digits, so an index of 5 appears as "05".
            appendContent(sb, String.format("%02X", otaSetting.fwIndex));
        }
        appendTitle(sb, "\n\tbootloader mode: ");
        appendContent(sb, otaSetting.bootloaderModeEnable + "");
        boolean legacy = otaSetting.protocol == OtaProtocol.Legacy;
        appendTitle(sb, "\n\tprotocol: ");
        appendContent(sb, legacy ? "Legacy" : "Extend");
        // Version compare, bin version and PDU length are listed only for the non-Legacy protocol.
        if (!legacy) {
            appendTitle(sb, "\n\tversion compare: ");
            appendContent(sb, otaSetting.versionCompare + "");
            appendTitle(sb, "\n\tbin version: ");
            appendContent(sb, Arrays.bytesToHexString(otaSetting.firmwareVersion, ":"));
            appendTitle(sb, "\n\tpdu length: ");
            appendContent(sb, otaSetting.pduLength + "");
        }
        tv_setting_info.setText(Html.fromHtml(sb.toString()));
    }

    private StringBuilder appendTitle(StringBuilder sb, String title) {
        sb.append(title);
        return sb;
    }

    private StringBuilder appendContent(StringBuilder sb, String content) {
        sb.append("<font color = '#0E1E59'>");
        sb.append(content);
        sb.append("</font><br>");
        return sb;
    }

    private void appendLog(String log) {
        // Posts to mInfoHandler, so any thread may call it; the text is appended on the main
        // thread.
        mInfoHandler.obtainMessage(MSG_INFO, log).sendToTarget();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending scan timeout and delayed OTA start, and ends a running bootloader scan.
        mInfoHandler.removeCallbacksAndMessages(null);
        stopScan();
        if (mGattConnection != null) {
            // Called after stopScan so the bootloader scan is ended before the connection is
            // cleared.
            mGattConnection.clearAll(true);
        }
    }

    /**
     * Touches views, so it must run on the main thread; callbacks wrap it in runOnUiThread.
     */
    private void updateUI() {
        btn_ota.setEnabled(!isOtaRunning);
        iv_settings.setEnabled(!isOtaRunning);
        selectFile.setEnabled(!isOtaRunning);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_connect_action:
                if (!isConnected) {
                    // While in the RECONNECT state a manual connect goes to the bootloader device,
                    // not the original one.
                    if (isBlReconnecting()) {
                        mGattConnection.connect(bootloaderDevice);
                    } else {
                        mGattConnection.connect(device);
                    }
                } else {
                    mGattConnection.disconnect();
                }
                break;
            case R.id.btn_ota:
                // Set before any command is sent, so the connection callbacks that follow are
                // handled as part of the OTA.
                isOtaRunning = true;
                updateUI();
                tv_progress.setText("");
                pb_ota.setProgress(0);
                if (otaSetting.bootloaderModeEnable) {
                    // Bootloader mode needs a live link, either to write the start command or to
                    // continue after reconnecting. Without one it unlocks the buttons at once.
                    if (mGattConnection.isConnected()) {
                        // Still in RECONNECT, for example after a run that stopped with retries
                        // used up: the bootloader device is already connected, so the controller
                        // starts directly.
                        if (isBlReconnecting()) {
                            tv_info.setText("continue bl OTA");
                            startBlOta();
                        } else {
                            tv_info.setText("start bl OTA");
                            sendFirstStartCommand();
                        }
                    } else {
                        appendLog("bootloader: device not connected");
                        isOtaRunning = false;
                        updateUI();
                    }
                } else {
                    tv_info.setText("start OTA");
                    mOtaController.startOta(otaSetting);
                }
                break;
            case R.id.iv_settings:
                Intent intent = new Intent(this, OtaSettingActivity.class);
                // Passes the discovered GATT services so the settings screen can offer them.
                intent.putParcelableArrayListExtra("services", mGattConnection.getServices());
                startActivityForResult(intent, REQUEST_CODE_OTA_SETTING);
                break;
            case R.id.iv_visible:
                isSettingVisible = !isSettingVisible;
                tv_setting_info.setVisibility(isSettingVisible ? View.VISIBLE : View.GONE);
                iv_visible.setImageResource(isSettingVisible ? R.drawable.ic_eye_off : R.drawable.ic_eye_on);
                break;
        }
    }

    private void sendFirstStartCommand() {
        // The state is set before the write, so the disconnect that follows is seen as the
        // expected drop.
        updateBlState(BL_OTA_STATE_SEND_FIRST_START, "send first start cmd -> waiting for disconnection cb");
        Command startCmd = Command.newInstance();
        startCmd.serviceUUID = otaSetting.getOtaService();
        startCmd.characteristicUUID = otaSetting.getOtaCharacteristic();
        startCmd.type = Command.CommandType.WRITE_NO_RESPONSE;
        int startOp = Opcode.CMD_OTA_START.value;
        // Opcode written little-endian in two bytes; a value of 0x1234 would become {0x34, 0x12}.
        startCmd.data = new byte[]{(byte) (startOp & 0xFF), (byte) ((startOp >> 8) & 0xFF)};
        mGattConnection.sendCommand(null, startCmd);
    }

    /**
     * All three state predicates below also require bootloaderModeEnable, so turning that setting
     * off makes every one of them false.
     */
    private boolean isBlMode() {
        return otaSetting.bootloaderModeEnable;
    }

    private boolean isBlWaitingForDisconnect() {
        return isBlMode() && blState == BL_OTA_STATE_SEND_FIRST_START;
    }

    private boolean isBlScanning() {
        return isBlMode() && blState == BL_OTA_STATE_SCAN;
    }

    private boolean isBlReconnecting() {
        return isBlMode() && blState == BL_OTA_STATE_RECONNECT;
    }

    /*
    连接bootloader
     */
    private void connectBlDevice() {
        // RECONNECT is set before connect, so the connected callback knows to call startBlOta.
        updateBlState(BL_OTA_STATE_RECONNECT, "connect bootloader device - " + blMac);
        mGattConnection.connect(bootloaderDevice);
    }

    /*
    扫描bootloader
    */
    private void scanBlDevice() {
        updateBlState(BL_OTA_STATE_SCAN, "scan for bootloader device - " + blMac);
        // The field is set before scanning starts so the callback accepts matches. The timeout is
        // posted after, so it always runs unless the device is found.
        isBlScanning = true;
        bluetoothAdapter.startLeScan(scanCallback);
        mInfoHandler.postDelayed(scanTask, SCAN_PERIOD);
    }

    private void stopScan() {
        isBlScanning = false;
        // stopLeScan is called only when the adapter exists and is enabled; otherwise only the
        // flag is cleared.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            TelinkLog.w("scan:" + device.getName() +
                    " mac:" + device.getAddress() +
                    " rssi:" + rssi +
                    " record:  " + Arrays.bytesToHexString(scanRecord, ":"));
            // Every result is logged, but only a match on blMac during a scan goes on.
            if (isBlScanning && device.getAddress().equalsIgnoreCase(blMac)) {
                appendLog("bootloader device found");
                // The timeout is removed first so it cannot reset the state to IDLE after the
                // device has been found.
                mInfoHandler.removeCallbacks(scanTask);
                stopScan();
                bootloaderDevice = device;
                // Each newly found bootloader device gets a fresh retry count.
                blReconnectRetry = 0;
                connectBlDevice();
            }
        }
    };

    /*
    bootloader连接成功后 发送start ota指令
    */
    private void startBlOta() {
        // Leaving RECONNECT means later disconnects are no longer retried. The controller starts
        // after a 500 ms delay posted on mInfoHandler, which onDestroy cancels.
        updateBlState(BL_OTA_STATE_START, "start OTA");
        mInfoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOtaController.startOta(otaSetting);
            }
        }, 500L);
    }

    /*
    更新 bootloader ota 状态
    */
    private void updateBlState(int newState, String info) {
        blState = newState;
        appendLog("bootloader: " + info);
    }

    public final GattConnection.ConnectionCallback CONN_CB = new GattConnection.ConnectionCallback() {
        @Override
        public void onConnectionStateChange(int connectionState, GattConnection connection, int code) {
            // The connection views are updated for every change, before the isOtaRunning check
            // below.
            isConnected = connectionState == GattConnection.STATE_CONNECTED;
            boolean disconnected = connectionState == GattConnection.STATE_DISCONNECTED;
            mInfoHandler.obtainMessage(MSG_CONNECTION, connectionState, code).sendToTarget();
            if (!isOtaRunning) {
                return;
            }
            if (isConnected) {
                appendLog("connect success");
                // Only a connect in the RECONNECT state moves on to startBlOta; a connect in plain
                // mode is just logged.
                if (isBlReconnecting()) {
                    startBlOta();
                }
            }
            else if (disconnected) {
                //设备断开而且ota状态是true
                appendLog(String.format("device disconnected when ota: 0x%02X", code));

                if (isBlWaitingForDisconnect()) {
                    //发送start指令后设备断开 开始扫描bootloader
                    scanBlDevice();
                } else if (isBlReconnecting() && blReconnectRetry < MAX_BL_RECONNECT) {
                    //重连bootloader 未超过最大次数则重试
                    blReconnectRetry++;
                    // Counts 1, 2 and 3; at 3 the check above fails, and the next disconnect stops
                    // the OTA.
                    appendLog("connect retry: " + blReconnectRetry);
                    connectBlDevice();
                } else {
                    // Any other disconnect during an OTA ends it: plain mode, the START state, or
                    // retries used up. blState is left unchanged here.
                    mOtaController.stopOta(false);
                    isOtaRunning = false;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateUI();
                        }
                    });
                }
            }
        }

        @Override
        public void onNotify(byte[] value, UUID service, UUID characteristic, GattConnection connection) {
            // Every notification is passed to the controller, which reads the device's OTA replies
            // from them.
            if (mOtaController != null) {
                mOtaController.pushNotification(value);
            }
        }

        @Override
        public void onMtuChanged(int mtu, GattConnection connection) {
            mInfoHandler.obtainMessage(MSG_MTU_UPDATE, mtu).sendToTarget();
        }
    };

    public final OtaController.GattOtaCallback OTA_CB = new OtaController.GattOtaCallback() {
        @Override
        public void onOtaStatusChanged(int code, String desc, GattConnection connection, OtaController controller) {
            appendLog(desc);
            runOnUiThread(new Runnable() {
                public void run() {
                    // Any complete status unlocks the buttons, but only SUCCESS also returns
                    // blState to IDLE.
                    if (OtaStatusCode.isComplete(code)) {
                        isOtaRunning = false;
                        updateUI();
                    }
                    if (code == OtaStatusCode.SUCCESS) {
                        blState = BL_OTA_STATE_IDLE;
                        Toast.makeText(OtaActivity.this, desc, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void onOtaProgressUpdate(int progress, GattConnection connection, OtaController controller) {
            mInfoHandler.obtainMessage(MSG_PROGRESS, progress).sendToTarget();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings are reloaded only when the settings screen returns RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_OTA_SETTING:
                updateSettingInfo();
                break;
        }
    }

    public String getConnectionDesc(int connectionState) {
        // States not matched by the switch are shown as "unknown".
        String desc = "unknown";
        switch (connectionState) {
            case GattConnection.STATE_DISCONNECTING:
                desc = "disconnecting...";
                break;
            case GattConnection.STATE_DISCONNECTED:
                desc = "disconnected";
                break;
            case GattConnection.STATE_CONNECTING:
                desc = "connecting...";
                break;
            case GattConnection.STATE_CONNECTED:
                desc = "connected";
                break;
        }
        return desc;
    }
}
