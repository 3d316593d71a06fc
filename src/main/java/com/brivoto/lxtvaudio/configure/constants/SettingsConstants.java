/*
 * Names the preferences file and its keys, each key prefixed by that name, giving for example
 * "esp_settings_ble_prefix".
 */
package com.brivoto.lxtvaudio.configure.constants;

/**
 * 配置文件参数
 */
public class SettingsConstants {
    public static final String PREF_SETTINGS_NAME = "esp_settings";
    /**
     * 前缀
     */
    public static final String PREF_SETTINGS_KEY_BLE_PREFIX = PREF_SETTINGS_NAME + "_ble_prefix";
    /**
     * 长度
     */
    public static final String PREF_SETTINGS_KEY_MTU_LENGTH = PREF_SETTINGS_NAME + "_mtu_length";
}
