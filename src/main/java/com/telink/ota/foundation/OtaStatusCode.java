package com.telink.ota.foundation;

/**
 * status codes of {@link com.telink.ota.ble.OtaController.GattOtaCallback#onOtaStatusChanged}
 */
public class OtaStatusCode {

    public static final int SUCCESS = 0;

    /**
     * OTA is running; each step's status line carries this code too
     */
    public static final int STARTED = 1;

    /**
     * start refused: an OTA is already running
     */
    public static final int BUSY = 2;

    public static final int FAIL_NOT_CONNECTED = 0x10;

    public static final int FAIL_FILE_READ = 0x11;

    public static final int FAIL_FILE_EMPTY = 0x12;

    public static final int FAIL_VERSION_REJECTED = 0x13;

    public static final int FAIL_COMMAND = 0x14;

    public static final int FAIL_DEVICE_RESULT = 0x15;

    public static final int FAIL_STOPPED = 0x16;

    /**
     * @return true for success and every failure, which end a run
     */
    public static boolean isComplete(int code) {
        // STARTED and BUSY do not end a run. A new failure code must lie between
        // FAIL_NOT_CONNECTED and FAIL_STOPPED, or this range must change.
        return code == SUCCESS || (code >= FAIL_NOT_CONNECTED && code <= FAIL_STOPPED);
    }
}
