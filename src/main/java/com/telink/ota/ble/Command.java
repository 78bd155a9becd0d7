package com.telink.ota.ble;

import java.util.UUID;

/**
 * one GATT operation, run in turn by {@link GattConnection#sendCommand(Callback, Command)}
 */
public class Command {

    public UUID serviceUUID;

    public UUID characteristicUUID;

    public CommandType type;

    /**
     * bytes to write; unused for READ and ENABLE_NOTIFY
     */
    public byte[] data;

    /**
     * serviceUUID, characteristicUUID and type must be set before sending; a null type makes the
     * switch in GattConnection throw.
     */
    public static Command newInstance() {
        return new Command();
    }

    public enum CommandType {
        READ,
        WRITE,
        WRITE_NO_RESPONSE,
        ENABLE_NOTIFY
    }

    public interface Callback {
        /**
         * @param data the value read, or the bytes written
         */
        void success(Command command, byte[] data);

        void error(Command command, String reason);
    }
}
