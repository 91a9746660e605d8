/*
 * Key strings for stored settings: the chosen language, whether the storage, Bluetooth and
 * location permissions and the privacy policy have been handled, the newest version and its
 * per-language details, and capture settings. Most names end with the type of the stored value.
 */
package com.pelveren.lercenker.common.constant;

public interface PreferenceConstant {
    String LANGUAGE_TYPE_KEY_INT = "save_language";
    String PERMISSION_STORAGE_KEY_BOOLEAN = "first_apply_storage_permission";
    String PERMISSION_BLUETOOTH_KEY_BOOLEAN = "first_apply_bluetooth_permission";
    String PERMISSION_LOCATION_KEY_BOOLEAN = "first_apply_location_permission";
    String PRIVACY_POLICY_KEY_BOOLEAN = "privacy_policy_status";
    String NEW_VERSION_KEY_BOOLEAN = "has_new_version";
    String NEW_VERSION_KEY_STRING = "new_version_number";
    String VERSION_DETAIL_EN_KEY_STRING = "detail_EN";
    String VERSION_DETAIL_ZH_KEY_STRING = "detail_ZH";
    String VERSION_DETAIL_ZHTW_KEY_STRING = "detail_ZHTW";
    String TIME_LAPSE_RECORDING_KEY_STRING = "time_lapse_recording";
    String TIMED_CAPTURE_KEY_STRING = "timed_capture";
    String DEVICE_LIST = "deice_list";
}
