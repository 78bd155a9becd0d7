package com.telink.lt;

import android.content.Context;

import com.telink.ota.foundation.OtaSetting;
import com.telink.ota.util.FileSystem;

/**
 * holds the OTA setting, stored through FileSystem
 */
public class OtaSettingService {

    private static final String SETTING_CACHE_NAME = "com.telink.ota.setting";

    private static final OtaSettingService instance = new OtaSettingService();

    private OtaSetting setting;

    public static OtaSettingService getInstance() {
        return instance;
    }

    /**
     * @return the stored setting, or a new default one when nothing is stored
     */
    public OtaSetting load(Context context) {
        Object stored = FileSystem.readAsObject(context, SETTING_CACHE_NAME);
        // Anything but a stored OtaSetting, including nothing stored, gives a new default, which
        // is not written until updateSettings.
        this.setting = stored instanceof OtaSetting ? (OtaSetting) stored : new OtaSetting();
        return this.setting;
    }

    public OtaSetting get() {
        // Null until load or updateSettings has run.
        return this.setting;
    }

    public void updateSettings(Context context, OtaSetting setting) {
        this.setting = setting;
        FileSystem.writeAsObject(context, SETTING_CACHE_NAME, setting);
    }
}
