/*
 * Stand-in (test class path): the replacement for the native library "adselink" behind Link, as a
 * Robolectric shadow (registered in src/test/resources/robolectric.properties). It replaces Link's
 * static block, which would load the library, and every private native method, each of which it
 * forwards to the stand-in camera (StandInCamera). Link's own Java code runs for real around it.
 */
package com.pelveren.standin.camera;

import com.pelveren.open.link.Link;
import com.pelveren.open.link.LinkBattery;
import com.pelveren.open.link.LinkFile;
import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkResult;
import com.pelveren.open.link.LinkSoftwareVersion;
import com.pelveren.open.link.LinkSpace;
import com.pelveren.open.link.LinkStreamUrl;
import com.pelveren.open.link.LinkWifiSSID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(Link.class)
public class ShadowLink {

    private static StandInCamera camera() {
        return StandInCamera.getInstance();
    }

    /** Replaces System.loadLibrary("adselink"): there is no library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void n_setup(Object linkWeak) {
        camera().setup(linkWeak);
    }

    @Implementation
    protected void n_init() {
        camera().init();
    }

    @Implementation
    protected LinkResult<Void> n_connect() {
        return camera().connect();
    }

    @Implementation
    protected void n_disconnect() {
        camera().disconnect();
    }

    @Implementation
    protected void n_heartbeat_on() {
        camera().heartbeat(true);
    }

    @Implementation
    protected void n_heartbeat_off() {
        camera().heartbeat(false);
    }

    @Implementation
    protected void n_set_heartbeat_interval(int sec) {
        camera().setHeartbeatInterval(sec);
    }

    @Implementation
    protected LinkResult<List<LinkStreamUrl>> n_get_stream_url() {
        return camera().streamUrls();
    }

    @Implementation
    protected LinkResult<LinkBattery> n_get_battery_state(int channel) {
        return camera().battery(channel);
    }

    @Implementation
    protected LinkResult<LinkSoftwareVersion> n_get_software_version(int timeout) {
        return camera().softwareVersion();
    }

    @Implementation
    protected LinkResult<String> n_system_version() {
        return camera().systemVersion();
    }

    @Implementation
    protected LinkResult<Integer> n_system_reset() {
        return camera().systemReset();
    }

    @Implementation
    protected LinkResult<Integer> n_set_pir_timelapse_time(int milliseconds) {
        return camera().setTimedValue(1032, milliseconds);
    }

    @Implementation
    protected LinkResult<Integer> n_set_pir_monitoring_period_time(int period, String startTime, String endTime) {
        return camera().setMonitoringPeriod(period, startTime, endTime);
    }

    @Implementation
    protected LinkResult<Integer> n_set_pir_interval(int milliseconds) {
        return camera().setTimedValue(1026, milliseconds);
    }

    @Implementation
    protected LinkResult<Integer> n_set_video_rec_state(int state) {
        return camera().setVideoRecState(state);
    }

    @Implementation
    protected LinkResult<Integer> n_get_video_rec_state() {
        return camera().videoRecState();
    }

    @Implementation
    protected LinkResult<Integer> n_get_video_rec_time() {
        return camera().videoRecTime();
    }

    @Implementation
    protected LinkResult<Integer> n_set_video_length(int value) {
        return camera().setTimedValue(1034, value);
    }

    @Implementation
    protected LinkResult<Integer> n_set_camera_name(String name) {
        return camera().setCameraName(name);
    }

    @Implementation
    protected LinkResult<Integer> n_set_camera_password(String pwd) {
        return camera().setCameraPassword(pwd);
    }

    @Implementation
    protected LinkResult<String> n_get_wifi_ssid() {
        return camera().wifiValue(0);
    }

    @Implementation
    protected LinkResult<Integer> n_set_wifi_ssid(String ssid) {
        return camera().setWifiSsid(ssid);
    }

    @Implementation
    protected LinkResult<LinkWifiSSID> n_get_wifi_ssid_from_device() {
        return camera().wifiSsidFromDevice();
    }

    @Implementation
    protected LinkResult<String> n_get_wifi_password() {
        return camera().wifiValue(1);
    }

    @Implementation
    protected LinkResult<Integer> n_set_wifi_password(String password) {
        return camera().setWifiPassword(password);
    }

    @Implementation
    protected LinkResult<String> n_get_wifi_mac() {
        return camera().wifiValue(2);
    }

    @Implementation
    protected LinkResult<Integer> n_set_workmode(int workMode) {
        return camera().setWorkMode(workMode);
    }

    @Implementation
    protected LinkResult<Integer> n_get_workmode() {
        return camera().workMode();
    }

    @Implementation
    protected LinkResult<Integer> n_snapshot() {
        return camera().snapshot();
    }

    @Implementation
    protected LinkResult<Integer> n_copy_file(String files) {
        return camera().copyFile(files);
    }

    @Implementation
    protected LinkResult<Integer> n_get_file_copy_state() {
        return camera().fileCopyState();
    }

    @Implementation
    protected LinkResult<Integer> n_get_file_copy_progress() {
        return camera().fileCopyProgress();
    }

    @Implementation
    protected LinkResult<String> n_get_file_gpsinfo(String file) {
        return camera().fileGpsInfo(file);
    }

    @Implementation
    protected LinkResult<Integer> n_delete_file(String files) {
        return camera().deleteFile(files);
    }

    @Implementation
    protected LinkResult<Integer> n_is_multiple_storage_supported() {
        return camera().capability(1);
    }

    @Implementation
    protected LinkResult<Integer> n_is_internal_storage_format_supported() {
        return camera().capability(4);
    }

    @Implementation
    protected LinkResult<Integer> n_is_photo_mode_supported() {
        return camera().capability(0);
    }

    @Implementation
    protected LinkResult<Integer> n_is_storage_select_supported() {
        return camera().capability(2);
    }

    @Implementation
    protected LinkResult<Integer> n_is_file_gpsinfo_supported() {
        return camera().capability(7);
    }

    @Implementation
    protected LinkResult<Integer> n_should_show_external_storage_space() {
        return camera().capability(3);
    }

    @Implementation
    protected LinkResult<Integer> n_get_external_storage_state() {
        return camera().externalStorageState();
    }

    /** The argument is the storage index (0 eMMC, 1 TF card). */
    @Implementation
    protected LinkResult<LinkSpace> n_get_storage_space(int storage) {
        return camera().storageSpace(storage);
    }

    @Implementation
    protected LinkResult<List<LinkFile>> n_get_file_list(int fileType, int page, int pageSize) {
        return camera().fileList(fileType, page, pageSize);
    }

    @Implementation
    protected LinkResult<List<Integer>> n_get_file_dir() {
        return camera().fileDir();
    }

    @Implementation
    protected LinkResult<List<LinkMenu>> n_get_menu(boolean hasAction) {
        return camera().menu();
    }

    @Implementation
    protected LinkResult<String> n_get_menu_state(int menuType) {
        return camera().menuState(menuType);
    }

    @Implementation
    protected LinkResult<Integer> n_set_menu_state(int menuType, String menuValue) {
        return camera().setMenuState(menuType, menuValue);
    }

    @Implementation
    protected LinkResult<Integer> n_software_update(int[] chipTypes, String[] versions, int fileCnt) {
        return camera().notAdapted();
    }

    @Implementation
    protected LinkResult<Integer> n_get_ota_support_state() {
        return camera().otaSupportState();
    }

    @Implementation
    protected LinkResult<Integer> n_send_upgrade_file(int chipType, String path) {
        return camera().notAdapted();
    }

    @Implementation
    protected LinkResult<Integer> n_get_power_support_state() {
        return camera().powerSupportState();
    }

    @Implementation
    protected LinkResult<Integer> n_take_photo() {
        return camera().takePhoto();
    }

    @Implementation
    protected LinkResult<Integer> n_time_sync() {
        return camera().timeSync();
    }

    @Implementation
    protected LinkResult<Integer> n_storage_select(int storageType) {
        return camera().storageSelect(storageType);
    }

    @Implementation
    protected LinkResult<Integer> n_storage_format(int formatType) {
        return camera().storageFormat(formatType);
    }

    @Implementation
    protected LinkResult<Boolean> n_check_capability(int type) {
        return camera().checkCapability(type);
    }

    @Implementation
    protected LinkResult<Boolean> n_config_net_channel() {
        return camera().netChannel(true);
    }

    @Implementation
    protected LinkResult<Boolean> n_clear_net_channel_config() {
        return camera().netChannel(false);
    }

    @Implementation
    protected String n_sdk_version() {
        return "1.0.0-standin";
    }
}
