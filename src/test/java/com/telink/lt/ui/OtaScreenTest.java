/*
 * Drives OtaActivity under Robolectric against an OtaTargetDevice peer, checking connection
 * labels, the settings summary, the bytes written in Legacy and Extend runs, failure and busy
 * statuses, and the bootloader reconnect path. Each test edits the OtaSetting built in setUp, then
 * open() stores it through OtaSettingService and launches the screen with the target's device.
 * Time moves only when a test idles or advances the main looper, so waitConnection must come
 * before an OTA that needs a connected device. Written commands are read back as hex from
 * target.writes, each opcode low byte first.
 */
package com.telink.lt.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.telink.lt.OtaSettingService;
import com.telink.lt.R;
import com.telink.ota.foundation.OtaProtocol;
import com.telink.ota.foundation.OtaSetting;
import com.telink.ota.foundation.OtaStatusCode;
import com.telink.ota.stub.OtaTargetDevice;
import com.telink.ota.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The OTA screen as the scan screen opens it, with the stand-in OTA target as the peer device.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaScreenTest {

    /**
     * Address of the main target; bootloaderOta builds a second device at another address.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    private Context context;
    private BluetoothAdapter adapter;
    /**
     * Tests change fields here before open() stores the setting.
     */
    private OtaSetting setting;
    private OtaTargetDevice target;
    private ActivityController<OtaActivity> controller;
    private OtaActivity activity;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        setting = new OtaSetting();
        // 40 bytes 0x00..0x27 make three 16-byte Legacy packets, the last holding 8 bytes.
        setting.firmwarePath = file("fw.bin", bytes(0, 40));
        target = newTarget(ADDRESS);
    }

    private OtaTargetDevice newTarget(String address) {
        // The target answers on the service and characteristic the setting resolves, the defaults
        // unless a test sets its own UUIDs.
        return new OtaTargetDevice(adapter.getRemoteDevice(address), 0x0100, setting.getOtaService(), setting.getOtaCharacteristic());
    }

    /**
     * Counts up from from, wrapping past 0xFF because of the byte cast; bytes(100, 8) gives
     * 0x64..0x6B.
     */
    private static byte[] bytes(int from, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (from + i);
        }
        return data;
    }

    /**
     * Writes into the app's files folder and returns the absolute path, the form the setting's
     * path fields take.
     */
    private String file(String name, byte[] data) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getAbsolutePath();
    }

    private void open() {
        // Settings are stored before the activity is built, since the summary is expected on
        // screen right after setup.
        OtaSettingService.getInstance().updateSettings(context, setting);
        controller = Robolectric.buildActivity(OtaActivity.class,
                new Intent(context, OtaActivity.class).putExtra("device", target.device)).setup();
        activity = controller.get();
    }

    private void idle() {
        // Runs only tasks already due without moving the clock, so delayed work such as a pending
        // connection stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitConnection() {
        // Advances the clock by the target's connection time so a pending connect completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OtaTargetDevice.CONNECT_TIME_MS));
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private String written(int index) {
        return Arrays.bytesToHexString(target.writes.get(index), "");
    }

    /**
     * The image may be longer than the data sent; every byte past expected must be 0xFF padding.
     */
    private void assertImage(byte[] expected, OtaTargetDevice device) {
        byte[] image = device.image.toByteArray();
        assertArrayEquals(expected, java.util.Arrays.copyOf(image, expected.length));
        for (int i = expected.length; i < image.length; i++) {
            assertEquals((byte) 0xFF, image[i]);
        }
    }

    /**
     * A finished run must show its status and re-enable both the OTA button and the settings icon.
     */
    private void assertEnded(String status) {
        assertTrue(text(R.id.info), text(R.id.info).contains(status));
        assertTrue(activity.findViewById(R.id.btn_ota).isEnabled());
        assertTrue(activity.findViewById(R.id.iv_settings).isEnabled());
    }

    @Test
    public void connectionLabelsMtuAndRefresh() {
        open();
        assertEquals("connecting...", text(R.id.tv_connection));
        waitConnection();
        assertEquals("connected", text(R.id.tv_connection));
        assertEquals("disconnect", text(R.id.btn_connect_action));
        assertEquals("MTU: 247", text(R.id.tv_mtu));

        // Disconnect takes effect at once, while connecting again needs another connection period.
        click(R.id.btn_connect_action);
        assertEquals("disconnected", text(R.id.tv_connection));
        assertEquals("connect", text(R.id.btn_connect_action));
        click(R.id.btn_connect_action);
        waitConnection();
        assertEquals("connected", text(R.id.tv_connection));

        // Added to the peer after the first discovery; after the cache refresh the settings screen
        // is expected to receive two services.
        BluetoothGattService added = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(target.gatt).addDiscoverableService(added);
        ((Toolbar) activity.findViewById(R.id.title_bar)).getMenu().performIdentifierAction(R.id.item_refresh_cache, 0);
        click(R.id.iv_settings);
        ArrayList<BluetoothGattService> services = shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra("services");
        assertEquals(2, services.size());

        // A disconnect from the peer side must update the label too.
        target.disconnect();
        idle();
        assertEquals("disconnected", text(R.id.tv_connection));
        // Connect is clicked again and the screen destroyed at once; the GATT must still end up
        // closed.
        click(R.id.btn_connect_action);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(target.gatt).isClosed());
    }

    @Test
    public void settingsSummaryAndEye() {
        setting.readInterval = 4;
        open();
        assertEquals("OTA", text(R.id.tv_title));
        String summary = text(R.id.tv_setting_info);
        // The summary must reflect the stored read interval, firmware path and protocol.
        assertTrue(summary, summary.contains("read interval: 4"));
        assertTrue(summary, summary.contains("bin path: " + setting.firmwarePath));
        assertTrue(summary, summary.contains("protocol: Legacy"));
        // The eye icon hides the summary, and a second click shows it again.
        click(R.id.iv_visible);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_setting_info).getVisibility());
        click(R.id.iv_visible);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_setting_info).getVisibility());
    }

    @Test
    public void legacyOtaWithOptions() throws IOException {
        // The 8-byte descriptor goes in front of the 40-byte firmware, giving a 48-byte image of
        // exactly three 16-byte packets.
        byte[] descriptor = bytes(100, 8);
        setting.secureBootEnable = true;
        setting.descriptorPath = file("desc.bin", descriptor);
        setting.sendOTAVersion = true;
        setting.sendFwIndex = true;
        setting.fwIndex = 5;
        // Three packets with a read after every 2 leaves exactly one read.
        setting.readInterval = 2;
        open();
        waitConnection();
        click(R.id.btn_ota);

        assertEquals("100%", text(R.id.progress));
        assertEnded("OTA success");
        assertEquals("OTA success", ShadowToast.getTextOfLatestToast());
        byte[] image = new byte[48];
        System.arraycopy(descriptor, 0, image, 0, 8);
        System.arraycopy(bytes(0, 40), 0, image, 8, 40);
        assertImage(image, target);
        // 00FF is CMD_OTA_VERSION, 06FF05 is CMD_OTA_FW_INDEX followed by index 5, and 01FF is
        // CMD_OTA_START.
        assertEquals("00FF", written(0));
        assertEquals("06FF05", written(1));
        assertEquals("01FF", written(2));
        assertEquals(5, target.fwIndex);
        assertEquals(1, target.reads);
        // 02FF is CMD_OTA_END; 0200 and FDFF are 2 and its complement 0xFFFD, low byte first, 2
        // being the last of packet indexes 0 to 2.
        assertEquals("02FF0200FDFF", written(target.writes.size() - 1));
    }

    @Test
    public void packetLayoutCrcAndPadding() throws IOException {
        setting.firmwarePath = file("fw.bin", bytes(0, 20));
        setting.readInterval = 0;
        open();
        waitConnection();
        click(R.id.btn_ota);

        // written(0) is the start command; each packet is a two-byte little-endian index, 16 data
        // bytes and two trailing check bytes.
        assertEquals("0000000102030405060708090A0B0C0D0E0F7BF3", written(1));
        // Index 1 carries bytes 0x10..0x13 of the 20-byte file, padded with 0xFF up to 16 bytes.
        assertEquals("010010111213FFFFFFFFFFFFFFFFFFFFFFFF8018", written(2));
        // readInterval 0 means no reads at all.
        assertEquals(0, target.reads);
    }

    @Test
    public void extendOta() throws IOException {
        byte[] firmware = bytes(3, 150);
        setting.firmwarePath = file("fw.bin", firmware);
        setting.protocol = OtaProtocol.Extend;
        setting.pduLength = 64;
        setting.firmwareVersion = new byte[]{0x01, 0x02};
        setting.versionCompare = true;
        open();
        waitConnection();
        click(R.id.btn_ota);

        assertEnded("OTA success");
        assertEquals("100%", text(R.id.progress));
        // CMD_OTA_FW_VERSION_REQ carries version 0x0102 low byte first, followed by one more byte.
        assertEquals("04FF020101", written(0));
        // CMD_OTA_START_EXT carries 0x40, the PDU length of 64.
        assertEquals("03FF4001", written(1));
        // 64 data bytes plus the two-byte index and two check bytes make 68.
        assertEquals(68, target.writes.get(2).length);
        // 150 bytes fill packets of 64, 64 and 22 bytes, the last padded with 0xFF.
        assertImage(firmware, target);
    }

    @Test
    public void extendVersionRejected() {
        setting.protocol = OtaProtocol.Extend;
        setting.firmwareVersion = new byte[]{0x00, 0x50};
        setting.versionCompare = true;
        open();
        waitConnection();
        click(R.id.btn_ota);

        assertEnded("OTA fail: firmware version rejected");
        // 0x0050 is refused where 0x0102 in extendOta passed, and nothing past the version request
        // is written.
        assertEquals(1, target.writes.size());
    }

    @Test
    public void extendDeviceResultError() {
        setting.protocol = OtaProtocol.Extend;
        setting.firmwareVersion = new byte[]{0x01, 0x02};
        // With losePacket set on the target, the run is expected to end with the device's result
        // code shown in hex.
        target.losePacket = 1;
        open();
        waitConnection();
        click(R.id.btn_ota);

        assertEnded("OTA fail: device result 0x01");
    }

    @Test
    public void disconnectDuringOta() throws IOException {
        setting.firmwarePath = file("fw.bin", bytes(0, 160));
        open();
        waitConnection();
        // Clicking without idling leaves the OTA work queued; four single tasks run part of it
        // before the peer disconnects.
        activity.findViewById(R.id.btn_ota).performClick();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        target.disconnect();
        idle();

        assertEnded("device disconnected when ota");
        // 160 bytes is ten packets, and the image must stay short of the full firmware.
        assertTrue(target.image.size() < 160);
    }

    @Test
    public void startFailures() throws IOException {
        open();
        // No waitConnection yet, so the start is refused as not connected.
        click(R.id.btn_ota);
        assertEnded("OTA fail: device not connected");

        waitConnection();
        // The stored setting object is edited in place, and the next start is expected to use the
        // new path.
        OtaSettingService.getInstance().get().firmwarePath = "/missing.bin";
        click(R.id.btn_ota);
        assertEnded("OTA fail: firmware file read error");

        OtaSettingService.getInstance().get().firmwarePath = file("empty.bin", new byte[0]);
        click(R.id.btn_ota);
        assertEnded("OTA fail: firmware file empty");
    }

    @Test
    public void secondStartIsBusy() {
        open();
        waitConnection();
        // The second click lands while the first run is still queued.
        activity.findViewById(R.id.btn_ota).performClick();
        activity.findViewById(R.id.btn_ota).performClick();
        idle();
        assertTrue(text(R.id.info), text(R.id.info).contains("OTA busy"));
        assertEnded("OTA success");
        // Start, three packets and end make five writes; a second run would have added more.
        assertEquals(5, target.writes.size());
    }

    @Test
    public void bootloaderOta() {
        // The main target reboots on the start command, and the bootloader device fails its first
        // connection.
        setting.bootloaderModeEnable = true;
        target.rebootOnStart = true;
        OtaTargetDevice bootloader = newTarget("C1:22:CC:DD:EE:FE");
        bootloader.failConnections = 1;
        open();
        waitConnection();
        click(R.id.btn_ota);
        // Only the start command is written before the screen scans for the bootloader address.
        assertEquals("01FF", written(0));
        assertTrue(text(R.id.info), text(R.id.info).contains("bootloader: scan for bootloader device - C1:22:CC:DD:EE:FE"));

        // Hands the bootloader device to the screen's single LE scan callback.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(bootloader.device, -40, new byte[]{2, 1, 6});
        // Two connection periods cover the failed attempt and the retry; the extra 500 ms gives
        // the run time to finish.
        waitConnection();
        waitConnection();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(text(R.id.info), text(R.id.info).contains("connect retry: 1"));
        assertEnded("OTA success");
        assertImage(bytes(0, 40), bootloader);
    }

    @Test
    public void bootloaderScanTimeout() {
        setting.bootloaderModeEnable = true;
        target.rebootOnStart = true;
        open();
        waitConnection();
        click(R.id.btn_ota);
        // Ten seconds without a matching scan result must end the run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEnded("scan timeout");
    }

    /**
     * isComplete counts SUCCESS and the range FAIL_NOT_CONNECTED to FAIL_STOPPED, but not STARTED
     * or BUSY.
     */
    @Test
    public void completeCodes() {
        assertTrue(OtaStatusCode.isComplete(OtaStatusCode.SUCCESS));
        assertTrue(OtaStatusCode.isComplete(OtaStatusCode.FAIL_NOT_CONNECTED));
        assertTrue(OtaStatusCode.isComplete(OtaStatusCode.FAIL_STOPPED));
        assertFalse(OtaStatusCode.isComplete(OtaStatusCode.STARTED));
        assertFalse(OtaStatusCode.isComplete(OtaStatusCode.BUSY));
    }
}
