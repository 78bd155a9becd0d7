package com.telink.ota.foundation;

/**
 * OTA opcodes, written little-endian in front of each command
 */
public enum Opcode {
    /**
     * Sent low byte first, so CMD_OTA_VERSION goes out as bytes 00 FF.
     */
    CMD_OTA_VERSION(0xFF00),
    CMD_OTA_START(0xFF01),
    CMD_OTA_END(0xFF02),
    CMD_OTA_START_EXT(0xFF03),
    CMD_OTA_FW_VERSION_REQ(0xFF04),
    CMD_OTA_FW_VERSION_RSP(0xFF05),
    CMD_OTA_FW_INDEX(0xFF06),
    CMD_OTA_RESULT(0xFF07);

    public final int value;

    Opcode(int value) {
        this.value = value;
    }
}
