package com.telink.ota.foundation;

/**
 * Legacy: 16-byte packets; Extend: packets of the setting's PDU length, version request and
 * device result
 */
public enum OtaProtocol {
    Legacy,
    /**
     * An Extend run starts with CMD_OTA_START_EXT, which carries the PDU length.
     */
    Extend
}
