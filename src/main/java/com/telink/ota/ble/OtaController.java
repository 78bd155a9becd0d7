/*
 * Loads the firmware, optionally prefixes a secure boot descriptor, splits the image into
 * fixed-size packets, then walks a numbered step sequence. proceed moves forward one step at a
 * time, skipping steps the setting disables, and each sent command's STEP_CALLBACK calls proceed
 * again; WAIT_CALLBACK holds the sequence for a following read or for a device notification
 * delivered through pushNotification. Status and progress go out through GattOtaCallback, and
 * finish ends the run, dropping queued commands on anything but success. The fields step,
 * packetIndex and isRunning are shared by all these calls.
 */
package com.telink.ota.ble;

import com.telink.ota.foundation.Opcode;
import com.telink.ota.foundation.OtaProtocol;
import com.telink.ota.foundation.OtaSetting;
import com.telink.ota.foundation.OtaStatusCode;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs one OTA over a GattConnection. Each step is a command written to the setting's OTA
 * characteristic; the success of one step's command (or the device's notification, where the
 * protocol waits for one) sends the next.
 */
public class OtaController {

    /**
     * Steps in send order; proceed increments step before acting, so a run starts from STEP_IDLE
     * and takes STEP_ENABLE_NOTIFY first, and values past STEP_END fall into proceed's default
     * branch.
     */
    private static final int STEP_IDLE = 0;
    private static final int STEP_ENABLE_NOTIFY = 1;
    private static final int STEP_OTA_VERSION = 2;
    private static final int STEP_FW_INDEX = 3;
    private static final int STEP_START = 4;
    private static final int STEP_START_EXT = 5;
    private static final int STEP_DATA = 6;
    private static final int STEP_END = 7;
    private static final int STEP_RESULT = 8;

    /**
     * Payload bytes per packet under the legacy protocol; the extend protocol uses the setting's
     * pduLength.
     */
    private static final int LEGACY_PDU_LENGTH = 16;

    private final GattConnection mConnection;
    private GattOtaCallback mCallback;
    private OtaSetting mSetting;
    /**
     * Set in startOta and cleared only by finish; it refuses a second start and turns late
     * callbacks and notifications into no-ops.
     */
    private boolean isRunning = false;
    private int step = STEP_IDLE;
    private byte[] firmware;
    private int pduLength;
    private int packetCount;
    /**
     * the next data packet to send
     */
    private int packetIndex;
    private int progress;

    public OtaController(GattConnection connection) {
        this.mConnection = connection;
    }

    public void setOtaCallback(GattOtaCallback callback) {
        this.mCallback = callback;
    }

    public void startOta(OtaSetting setting) {
        if (isRunning) {
            onStatus(OtaStatusCode.BUSY, "OTA busy");
            return;
        }
        if (!mConnection.isConnected()) {
            onStatus(OtaStatusCode.FAIL_NOT_CONNECTED, "OTA fail: device not connected");
            return;
        }
        // A missing, unreadable or empty file ends the start here; readCheckedFile has already
        // reported why, and no state has changed yet.
        byte[] firmware = readCheckedFile(setting.firmwarePath, "firmware");
        if (firmware == null) {
            return;
        }
        if (setting.secureBootEnable) {
            // the descriptor goes in front of the firmware
            byte[] descriptor = readCheckedFile(setting.descriptorPath, "descriptor");
            if (descriptor == null) {
                return;
            }
            // Example: a 256-byte descriptor and a 1000-byte firmware give a 1256-byte image with
            // the descriptor at offset 0.
            byte[] image = new byte[descriptor.length + firmware.length];
            System.arraycopy(descriptor, 0, image, 0, descriptor.length);
            System.arraycopy(firmware, 0, image, descriptor.length, firmware.length);
            firmware = image;
        }
        // mSetting is stored first because isExtend reads it on the next lines.
        this.mSetting = setting;
        this.firmware = firmware;
        this.pduLength = isExtend() ? setting.pduLength : LEGACY_PDU_LENGTH;
        // Ceiling division: 1000 bytes at pduLength 16 give (1000 + 15) / 16 = 63 packets, the
        // last holding 8 bytes.
        this.packetCount = (firmware.length + pduLength - 1) / pduLength;
        this.packetIndex = 0;
        // -1 makes the first updateProgress call report 0%.
        this.progress = -1;
        this.step = STEP_IDLE;
        this.isRunning = true;
        onStatus(OtaStatusCode.STARTED, "OTA started: " + firmware.length + " bytes in " + packetCount + " packets");
        proceed();
    }

    /**
     * ends the run and drops its queued commands
     *
     * @param report true: report the stop as a failure
     */
    public void stopOta(boolean report) {
        if (isRunning) {
            finish(OtaStatusCode.FAIL_STOPPED, "OTA fail: stopped", report);
        }
    }

    /**
     * the device's notifications: the version response and the result
     */
    public void pushNotification(byte[] data) {
        // A notification needs the two opcode bytes plus one more; shorter ones, and any outside a
        // run, are ignored.
        if (!isRunning || data == null || data.length < 3) {
            return;
        }
        // The opcode is little-endian: bytes 0x01, 0xFF give 0xFF01.
        int opcode = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
        // The version response counts only while the run waits at STEP_START; data[4] equal to 1
        // means accepted, and proceed then sends start ext.
        if (opcode == Opcode.CMD_OTA_FW_VERSION_RSP.value && step == STEP_START && data.length >= 5) {
            if (data[4] == 1) {
                onStatus(OtaStatusCode.STARTED, "firmware version accepted");
                proceed();
            } else {
                finish(OtaStatusCode.FAIL_VERSION_REJECTED, "OTA fail: firmware version rejected", true);
            }
        } else if (opcode == Opcode.CMD_OTA_RESULT.value) {
            // A nonzero result byte fails the run at any step; a zero byte counts as success only
            // once the end command has been sent.
            int result = data[2] & 0xFF;
            if (result != 0) {
                finish(OtaStatusCode.FAIL_DEVICE_RESULT, String.format("OTA fail: device result 0x%02X", result), true);
            } else if (step >= STEP_END) {
                finish(OtaStatusCode.SUCCESS, "OTA success", true);
            }
        }
    }

    private boolean isExtend() {
        return mSetting.protocol == OtaProtocol.Extend;
    }

    /**
     * sends the next step's command, skipping the steps that the setting leaves out
     */
    private void proceed() {
        // Loops so a skipped step falls through to the next at once; every branch that sends a
        // command or ends the run returns.
        while (isRunning) {
            step++;
            switch (step) {
                case STEP_ENABLE_NOTIFY:
                    // Only the extend protocol subscribes, since it relies on notifications for
                    // the version response and the result.
                    if (isExtend()) {
                        onStatus(OtaStatusCode.STARTED, "enable notification");
                        send(Command.CommandType.ENABLE_NOTIFY, null, STEP_CALLBACK);
                        return;
                    }
                    break;
                case STEP_OTA_VERSION:
                    if (mSetting.sendOTAVersion) {
                        sendOpcode("send OTA version", Opcode.CMD_OTA_VERSION, STEP_CALLBACK);
                        return;
                    }
                    break;
                case STEP_FW_INDEX:
                    if (mSetting.sendFwIndex) {
                        sendOpcode("send firmware index", Opcode.CMD_OTA_FW_INDEX, STEP_CALLBACK, mSetting.fwIndex);
                        return;
                    }
                    break;
                case STEP_START:
                    if (isExtend()) {
                        // the device's CMD_OTA_FW_VERSION_RSP goes on from here
                        int version = ((mSetting.firmwareVersion[0] & 0xFF) << 8) | (mSetting.firmwareVersion[1] & 0xFF);
                        // Example: firmwareVersion {0x12, 0x34} gives 0x1234, written as 0x34 then
                        // 0x12 because each param keeps its low byte, followed by the compare
                        // flag.
                        sendOpcode("request firmware version", Opcode.CMD_OTA_FW_VERSION_REQ, WAIT_CALLBACK,
                                version, version >> 8, mSetting.versionCompare ? 1 : 0);
                    } else {
                        // The legacy start's success moves straight on, and STEP_START_EXT is then
                        // skipped.
                        sendOpcode("send start", Opcode.CMD_OTA_START, STEP_CALLBACK);
                    }
                    return;
                case STEP_START_EXT:
                    if (isExtend()) {
                        sendOpcode("send start ext", Opcode.CMD_OTA_START_EXT, STEP_CALLBACK,
                                pduLength, mSetting.versionCompare ? 1 : 0);
                        return;
                    }
                    break;
                case STEP_DATA:
                    // Called on each entry, including the last one where packetIndex equals
                    // packetCount, so 100% is reported.
                    updateProgress();
                    if (packetIndex < packetCount) {
                        // stays in this step until every packet is sent
                        step--;
                        sendPacket();
                        return;
                    }
                    break;
                case STEP_END:
                    // Example: 63 packets give last = 62, written as 0x3E, 0x00, then its
                    // complement ~62 = -63 as 0xC1, 0xFF.
                    int last = packetCount - 1;
                    sendOpcode("send end", Opcode.CMD_OTA_END, STEP_CALLBACK, last, last >> 8, ~last, ~last >> 8);
                    return;
                // Reached at STEP_RESULT; the legacy protocol waits for no result notification, so
                // its run succeeds once the end command completes.
                default:
                    if (isExtend()) {
                        // the device's CMD_OTA_RESULT ends the run
                        onStatus(OtaStatusCode.STARTED, "waiting for device result");
                    } else {
                        finish(OtaStatusCode.SUCCESS, "OTA success", true);
                    }
                    return;
            }
        }
    }

    /**
     * packet: index (2) + payload of pduLength, the last one padded with 0xFF + CRC-16/MODBUS (2)
     */
    private void sendPacket() {
        // Post-increment: packetIndex already points at the next packet while this one is built.
        int index = packetIndex++;
        if (index == 0) {
            onStatus(OtaStatusCode.STARTED, "send data");
        }
        // Example with pduLength 16: 20 bytes, index in bytes 0 and 1 low byte first, payload in 2
        // to 17, CRC in 18 and 19.
        byte[] packet = new byte[pduLength + 4];
        packet[0] = (byte) index;
        packet[1] = (byte) (index >> 8);
        int offset = index * pduLength;
        for (int i = 0; i < pduLength; i++) {
            // Bytes past the image pad the last packet: packet 62 of a 1000-byte image takes bytes
            // 992 to 999, then 8 bytes of 0xFF.
            packet[i + 2] = offset + i < firmware.length ? firmware[offset + i] : (byte) 0xFF;
        }
        // The CRC covers index and payload, pduLength + 2 bytes, and is stored low byte first.
        int crc = crc16(packet, pduLength + 2);
        packet[pduLength + 2] = (byte) crc;
        packet[pduLength + 3] = (byte) (crc >> 8);
        // with a read after the packet, the read's success goes on
        boolean read = mSetting.readInterval > 0 && (index + 1) % mSetting.readInterval == 0;
        send(Command.CommandType.WRITE_NO_RESPONSE, packet, read ? WAIT_CALLBACK : STEP_CALLBACK);
        if (read) {
            send(Command.CommandType.READ, null, STEP_CALLBACK);
        }
    }

    /**
     * CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF
     */
    private static int crc16(byte[] data, int length) {
        // Each byte is XORed into the low end, then the value shifts right eight times, XORing in
        // 0xA001 whenever a 1 bit drops out.
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private void updateProgress() {
        // Integer percent of packets sent: 10 of 63 gives 1000 / 63 = 15; the callback fires only
        // when the value changes.
        int percent = packetIndex * 100 / packetCount;
        if (percent != progress) {
            progress = percent;
            if (mCallback != null) {
                mCallback.onOtaProgressUpdate(percent, mConnection, this);
            }
        }
    }

    /**
     * writes the opcode (little-endian) and one byte per param
     */
    private void sendOpcode(String desc, Opcode opcode, Command.Callback callback, int... params) {
        onStatus(OtaStatusCode.STARTED, desc);
        // Example: an opcode value 0xFF01 with params 16 and 1 gives bytes 01 FF 10 01; each param
        // keeps only its low byte.
        byte[] data = new byte[2 + params.length];
        data[0] = (byte) opcode.value;
        data[1] = (byte) (opcode.value >> 8);
        for (int i = 0; i < params.length; i++) {
            data[i + 2] = (byte) params[i];
        }
        // Control opcodes also go as writes without response, yet the queue still waits for each
        // write to complete.
        send(Command.CommandType.WRITE_NO_RESPONSE, data, callback);
    }

    private void send(Command.CommandType type, byte[] data, Command.Callback callback) {
        Command command = Command.newInstance();
        // Every command targets the setting's OTA service and characteristic, so mSetting must
        // already be set, which startOta does before the first send.
        command.serviceUUID = mSetting.getOtaService();
        command.characteristicUUID = mSetting.getOtaCharacteristic();
        command.type = type;
        command.data = data;
        mConnection.sendCommand(callback, command);
    }

    /**
     * a command's success sends the next step
     */
    private final Command.Callback STEP_CALLBACK = new Command.Callback() {
        @Override
        public void success(Command command, byte[] data) {
            // Runs from GattConnection's completion after the slot is freed, so the next step's
            // command queues and starts normally.
            proceed();
        }

        @Override
        public void error(Command command, String reason) {
            onCommandError(reason);
        }
    };

    /**
     * a command whose success waits for what follows it: a read, or the device's notification
     */
    private final Command.Callback WAIT_CALLBACK = new Command.Callback() {
        // Success is ignored: what follows the write, a queued read with STEP_CALLBACK or a
        // notification handled by pushNotification, moves the run on.
        @Override
        public void success(Command command, byte[] data) {
        }

        @Override
        public void error(Command command, String reason) {
            onCommandError(reason);
        }
    };

    private void onCommandError(String reason) {
        // Errors arriving after the run has ended are ignored.
        if (isRunning) {
            finish(OtaStatusCode.FAIL_COMMAND, "OTA fail: command error - " + reason, true);
        }
    }

    private void finish(int code, String desc, boolean report) {
        isRunning = false;
        // On failure the remaining queued commands are dropped; the connection itself stays up.
        if (code != OtaStatusCode.SUCCESS) {
            mConnection.clearAll(false);
        }
        // stopOta(false) ends the run silently; every other caller reports.
        if (report) {
            onStatus(code, desc);
        }
    }

    private void onStatus(int code, String desc) {
        if (mCallback != null) {
            mCallback.onOtaStatusChanged(code, desc, mConnection, this);
        }
    }

    /**
     * @return the file's bytes, or null after reporting a read error or an empty file
     */
    private byte[] readCheckedFile(String path, String name) {
        byte[] data = null;
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                data = out.toByteArray();
            } catch (IOException e) {
                data = null;
            }
        }
        // data is null when path is null or reading threw; both are reported as a read error.
        if (data == null) {
            onStatus(OtaStatusCode.FAIL_FILE_READ, "OTA fail: " + name + " file read error - " + path);
        } else if (data.length == 0) {
            onStatus(OtaStatusCode.FAIL_FILE_EMPTY, "OTA fail: " + name + " file empty - " + path);
            return null;
        }
        return data;
    }

    public interface GattOtaCallback {
        void onOtaStatusChanged(int code, String desc, GattConnection connection, OtaController controller);

        void onOtaProgressUpdate(int percent, GattConnection connection, OtaController controller);
    }
}
