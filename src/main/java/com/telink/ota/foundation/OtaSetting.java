package com.telink.ota.foundation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * OTA options, edited in the settings screen and stored by OtaSettingService
 */
public class OtaSetting implements Serializable {

    /**
     * Used whenever serviceUUID is null, and so is the characteristic default below.
     */
    private static final UUID DEFAULT_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");

    private static final UUID DEFAULT_CHARACTERISTIC = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

    /**
     * null: use the default
     */
    public UUID serviceUUID;

    /**
     * null: use the default.
     */
    public UUID characteristicUUID;

    /**
     * read the characteristic after every readInterval packets, 0 for never
     */
    public int readInterval = 8;

    public String firmwarePath;

    public boolean secureBootEnable = false;

    /**
     * secure boot descriptor, sent in front of the firmware
     */
    public String descriptorPath;

    /**
     * When true, CMD_OTA_VERSION goes out first, ahead of the index and start commands.
     */
    public boolean sendOTAVersion = false;

    /**
     * The index command goes after the version command and before CMD_OTA_START.
     */
    public boolean sendFwIndex = false;

    /**
     * Sent as one byte after the opcode, e.g. 5 gives 06FF05.
     */
    public byte fwIndex = 0;

    public boolean bootloaderModeEnable = false;

    public OtaProtocol protocol = OtaProtocol.Legacy;

    /**
     * Extend only
     */
    public boolean versionCompare = false;

    /**
     * Extend only, two bytes: high byte first as typed, e.g. "0102" is version 0x0102
     */
    public byte[] firmwareVersion;

    /**
     * Extend only, data bytes in each packet
     */
    public int pduLength = 16;

    public UUID getOtaService() {
        return serviceUUID == null ? DEFAULT_SERVICE : serviceUUID;
    }

    public UUID getOtaCharacteristic() {
        return characteristicUUID == null ? DEFAULT_CHARACTERISTIC : characteristicUUID;
    }

    /**
     * firmwareVersion is compared by content; equals and hashCode must cover the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OtaSetting that = (OtaSetting) o;
        return readInterval == that.readInterval && secureBootEnable == that.secureBootEnable
                && sendOTAVersion == that.sendOTAVersion && sendFwIndex == that.sendFwIndex
                && fwIndex == that.fwIndex && bootloaderModeEnable == that.bootloaderModeEnable
                && versionCompare == that.versionCompare && pduLength == that.pduLength
                && Objects.equals(serviceUUID, that.serviceUUID)
                && Objects.equals(characteristicUUID, that.characteristicUUID)
                && Objects.equals(firmwarePath, that.firmwarePath)
                && Objects.equals(descriptorPath, that.descriptorPath)
                && protocol == that.protocol && Arrays.equals(firmwareVersion, that.firmwareVersion);
    }

    @Override
    public int hashCode() {
        // The array is left out here because Objects.hash would use its identity hash, not its
        // content.
        int result = Objects.hash(serviceUUID, characteristicUUID, readInterval, firmwarePath, secureBootEnable,
                descriptorPath, sendOTAVersion, sendFwIndex, fwIndex, bootloaderModeEnable, protocol,
                versionCompare, pduLength);
        // The array content is mixed in the same way Objects.hash mixes each element.
        return 31 * result + Arrays.hashCode(firmwareVersion);
    }
}
