/*
 * Wraps a native device-link library in a single shared instance: each public method passes its
 * arguments to a matching native method and returns what that method builds, and softwareUpdate
 * alone checks and reshapes its input first. The constructor gives the native side a weak
 * reference to the instance, which comes back as the link argument of the static
 * postNotifyMessageFromNative and postProgressMessageFromNative entry points. Those move the event
 * onto the handler's looper, where a notification becomes an Action.NOTIFY broadcast and progress
 * reaches the registered LinkProgressCallback. init stores the Context that broadcasting and the
 * Wi-Fi helpers read, so it must run before any notification is handled.
 */
package com.pelveren.open.link;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pelveren.open.android.client.ADSEClient;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Link {
    
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object; the lint suppression covers the Context this static-reachable instance holds.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Link instance;

    private Context context = null;
    // Used by the native library.
    private long nativeContext = 0L;
    /**
     * Null only when neither the constructing thread nor the process has a Looper; every native
     * callback then returns without doing anything.
     */
    private NotifyHandler handler = null;
    /**
     * Read again on the handler's thread when a progress event runs, so clearing it also drops
     * progress already posted but not yet delivered.
     */
    private LinkProgressCallback progressCallback = null;

    public interface Action {

        /**
         * Action of every notification broadcast; the code and data travel in the Extra keys
         * below.
         */
        String NOTIFY = "linksdk_action_notify";
    }

    public interface Extra {

        String NOTIFY_CODE = "linksdk_extra_notify_code";

        String NOTIFY_DATA = "linksdk_extra_notify_data";
    }

    // Forwards notifications from the native library as broadcasts.
    public class NotifyHandler extends Handler {

        public NotifyHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the looper picked in the constructor: msg.what holds the native type code and
         * msg.obj the extra string set by postNotifyMessageFromNative. context is null until init,
         * so a notification handled before init fails on sendBroadcast.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("ADSE_LINK_SDK", "receive notify message type: " + msg.what + ", extra: " + msg.obj);
            Intent i = new Intent(Action.NOTIFY);
            i.putExtra(Extra.NOTIFY_CODE, msg.what);
            i.putExtra(Extra.NOTIFY_DATA, (String) msg.obj);
            context.sendBroadcast(i);
        }
    }

    private Link() {

        // Prefers the calling thread's looper, so callbacks arrive on whichever looper thread
        // first calls getInstance, and falls back to the main looper otherwise.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new NotifyHandler(looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                handler = new NotifyHandler(looper);
            } else {
                handler = null;
            }
        }

        // The handler is assigned above first because every native callback reads it through this
        // weak reference; the weak reference alone doesn't keep the instance reachable.
        n_setup(new WeakReference<Link>(this));
    }

    public static Link getInstance() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (Link.class) {
                if (instance == null) {
                    instance = new Link();
                }
            }
        }

        return instance;
    }

    public void init(Context c) {

        // Kept for later use by NotifyHandler broadcasts and the Wi-Fi and network helpers below.
        context = c;

        ADSEClient.initialize(c);

        n_init();
    }

    public LinkResult<Void> connect() {

        return n_connect();
    }

    public void disconnect() {

        n_disconnect();
        if (handler != null) {
            // A null token removes every pending notification message and posted progress
            // runnable, so none is delivered after disconnect.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void heartbeatOn() {

        n_heartbeat_on();
    }

    public void heartbeatOff() {

        n_heartbeat_off();
    }

    public void setHeartbeatInterval(int interval) {

        n_set_heartbeat_interval(interval);
    }

    public LinkResult<List<LinkStreamUrl>> getStreamUrl() {

        return n_get_stream_url();
    }

    public LinkResult<LinkBattery> getBatteryState(int channel) {

        return n_get_battery_state(channel);
    }

    public LinkResult<LinkSoftwareVersion> getSoftwareVersion(int timeout) {

        return n_get_software_version(timeout);
    }

    public LinkResult<String> systemVersion() {

        return n_system_version();
    }

    public LinkResult<Integer> systemReset() {

        return n_system_reset();
    }

    public LinkResult<Integer> setPIRTimeLapseTime(int milliseconds) {

        return n_set_pir_timelapse_time(milliseconds);
    }

    public LinkResult<Integer> setPIRMonitoringPeriodTime(int period, String startTime, String endTime) {

        return n_set_pir_monitoring_period_time(period, startTime, endTime);
    }

    public LinkResult<Integer> setPIRInterval(int milliseconds) {

        return n_set_pir_interval(milliseconds);
    }

    public LinkResult<Integer> setVideoRecState(int state) {

        return n_set_video_rec_state(state);
    }

    public LinkResult<Integer> getVideoRecState() {

        return n_get_video_rec_state();
    }

    public LinkResult<Integer> getVideoRecTime() {

        return n_get_video_rec_time();
    }

    public LinkResult<Integer> setVideoLength(int value) {

        return n_set_video_length(value);
    }

    public LinkResult<Integer> setCameraName(String name) {

        return n_set_camera_name(name);
    }

    public LinkResult<Integer> setCameraPassword(String pwd) {

        return n_set_camera_password(pwd);
    }

    public LinkResult<String> getWiFiSSID() {

        return n_get_wifi_ssid();
    }

    public LinkResult<Integer> setWiFiSSID(String ssid) {

        return n_set_wifi_ssid(ssid);
    }

    public LinkResult<LinkWifiSSID> getWiFiSSIDFromDevice() {

        return n_get_wifi_ssid_from_device();
    }

    public LinkResult<String> getWiFiPassword() {

        return n_get_wifi_password();
    }

    public LinkResult<Integer> setWiFiPassword(String password) {

        return n_set_wifi_password(password);
    }

    public LinkResult<String> getWiFiMac() {

        return n_get_wifi_mac();
    }

    public LinkResult<Integer> setWorkMode(int workMode) {

        return n_set_workmode(workMode);
    }

    public LinkResult<Integer> getWorkMode() {

        return n_get_workmode();
    }

    public LinkResult<Integer> snapshot() {

        return n_snapshot();
    }

    public LinkResult<Integer> copyFile(String files) {

        return n_copy_file(files);
    }

    public LinkResult<Integer> getFileCopyState() {

        return n_get_file_copy_state();
    }

    public LinkResult<Integer> getFileCopyProgress() {

        return n_get_file_copy_progress();
    }

    public LinkResult<String> getFileGPSInfo(String file) {

        return n_get_file_gpsinfo(file);
    }

    public LinkResult<Integer> deleteFile(String files) {

        return n_delete_file(files);
    }

    @Deprecated
    public LinkResult<Integer> isMultipleStorageSupported() {

        return n_is_multiple_storage_supported();
    }

    @Deprecated
    public LinkResult<Integer> isInternalStorageFormatSupported() {

        return n_is_internal_storage_format_supported();
    }

    @Deprecated
    public LinkResult<Integer> isPhotoModeSupported() {

        return n_is_photo_mode_supported();
    }

    @Deprecated
    public LinkResult<Integer> isStorageSelectSupported() {

        return n_is_storage_select_supported();
    }

    @Deprecated
    public LinkResult<Integer> isFileGPSInfoSupported() {

        return n_is_file_gpsinfo_supported();
    }

    @Deprecated
    public LinkResult<Integer> shouldShowExternalStorageSpace() {

        return n_should_show_external_storage_space();
    }

    public LinkResult<Integer> getExternalStorageState() {

        return n_get_external_storage_state();
    }

    public LinkResult<LinkSpace> getStorageSpace(int storage) {

        return n_get_storage_space(storage);
    }

    /**
     * page and pageSize go to native code unchanged; no range check is made here.
     */
    public LinkResult<List<LinkFile>> getFileList(int fileType, int page, int pageSize) {

        return n_get_file_list(fileType, page, pageSize);
    }

    public LinkResult<List<Integer>> getFileDir() {

        return n_get_file_dir();
    }

    public LinkResult<List<LinkMenu>> getMenu(boolean hasAction) {

        return n_get_menu(hasAction);
    }

    public LinkResult<String> getMenuState(int menuType) {

        return n_get_menu_state(menuType);
    }

    public LinkResult<Integer> setMenuState(int menuType, String menuValue) {

        return n_set_menu_state(menuType, menuValue);
    }

    public LinkResult<Integer> softwareUpdate(Map<Integer, String> files) {
        // A null or empty map is rejected with a parameter error before any native call.
        if (files == null || files.isEmpty()) {
            LinkResult<Integer> result = new LinkResult<>();
            result.setCode(LinkCode.ErrorCode.LINK_ERR_PARAM_ERROR);
            return result;
        }

        int fileCnt = files.size();
        Integer[] keys = new Integer[fileCnt];
        int i = 0;
        // Copies each key into an array sized by the map; i advances in the loop update, so each
        // key lands at its iteration index.
        for (Iterator<Integer> iterator = files.keySet().iterator(); iterator.hasNext(); i++) {
            keys[i] = iterator.next();
        }
        // Sorted from highest to lowest, so keys {1, 3, 2} become [3, 2, 1] before reaching native
        // code.
        Arrays.sort(keys, (o1, o2) -> compareKeysDescending(o1, o2));
        int[] chipTypes = new int[fileCnt];
        String[] versions = new String[fileCnt];

        // Builds parallel arrays where versions[i] is the map value for chipTypes[i]; for example
        // {1:"a", 3:"b"} gives chipTypes [3, 1] and versions ["b", "a"].
        for (i = 0; i < fileCnt; i++) {
            chipTypes[i] = keys[i];
            versions[i] = files.get(keys[i]);

            // A null or empty value rejects the whole request, so native code never receives a
            // partial list.
            if (TextUtils.isEmpty(versions[i])) {
                LinkResult<Integer> result = new LinkResult<>();
                result.setCode(LinkCode.ErrorCode.LINK_ERR_PARAM_ERROR);
                return result;
            }
        }

        return n_software_update(chipTypes, versions, fileCnt);
    }

    public LinkResult<Integer> getOTASupportState() {

        return n_get_ota_support_state();
    }

    public LinkResult<Integer> sendUpgradeFile(int type, String path) {

        return n_send_upgrade_file(type, path);
    }

    public LinkResult<Integer> getPowerSupportState() {

        return n_get_power_support_state();
    }

    public LinkResult<Integer> takePhoto() {

        return n_take_photo();
    }

    public LinkResult<Integer> timeSync() {

        return n_time_sync();
    }

    public LinkResult<Integer> storageSelect(int storageType) {

        return n_storage_select(storageType);
    }

    public LinkResult<Integer> storageFormat(int formatType) {

        return n_storage_format(formatType);
    }

    public LinkResult<Boolean> checkCapability(int type) {

        return n_check_capability(type);
    }

    public LinkResult<Boolean> configNetChannel() {

        return n_config_net_channel();
    }

    public LinkResult<Boolean> clearNetChannelConfig() {

        return n_clear_net_channel_config();
    }

    /**
     * Returns a plain String rather than a LinkResult, so there is no error code to check.
     */
    public String sdkVersion() {

        return n_sdk_version();
    }

    public void setProgressCallback(LinkProgressCallback callback) {

        progressCallback = callback;
    }

    private native void n_setup(Object linkWeak);

    private native void n_init();

    private native LinkResult<Void> n_connect();

    private native void n_disconnect();

    private native void n_heartbeat_on();

    private native void n_heartbeat_off();

    private native void n_set_heartbeat_interval(int sec);

    private native LinkResult<List<LinkStreamUrl>> n_get_stream_url();

    private native LinkResult<LinkBattery> n_get_battery_state(int channel);

    private native LinkResult<LinkSoftwareVersion> n_get_software_version(int timeout);

    private native LinkResult<String> n_system_version();

    private native LinkResult<Integer> n_system_reset();

    private native LinkResult<Integer> n_set_pir_timelapse_time(int milliseconds);

    private native LinkResult<Integer> n_set_pir_monitoring_period_time(int period, String startTime, String endTime);

    private native LinkResult<Integer> n_set_pir_interval(int milliseconds);

    private native LinkResult<Integer> n_set_video_rec_state(int state);

    private native LinkResult<Integer> n_get_video_rec_state();

    private native LinkResult<Integer> n_get_video_rec_time();

    private native LinkResult<Integer> n_set_video_length(int value);

    private native LinkResult<Integer> n_set_camera_name(String name);

    private native LinkResult<Integer> n_set_camera_password(String pwd);

    private native LinkResult<String> n_get_wifi_ssid();

    private native LinkResult<Integer> n_set_wifi_ssid(String ssid);

    private native LinkResult<LinkWifiSSID> n_get_wifi_ssid_from_device();

    private native LinkResult<String> n_get_wifi_password();

    private native LinkResult<Integer> n_set_wifi_password(String password);

    private native LinkResult<String> n_get_wifi_mac();

    private native LinkResult<Integer> n_set_workmode(int workMode);

    private native LinkResult<Integer> n_get_workmode();

    private native LinkResult<Integer> n_snapshot();

    private native LinkResult<Integer> n_copy_file(String files);

    private native LinkResult<Integer> n_get_file_copy_state();

    private native LinkResult<Integer> n_get_file_copy_progress();

    private native LinkResult<String> n_get_file_gpsinfo(String file);

    private native LinkResult<Integer> n_delete_file(String files);

    @Deprecated
    private native LinkResult<Integer> n_is_multiple_storage_supported();

    @Deprecated
    private native LinkResult<Integer> n_is_internal_storage_format_supported();

    @Deprecated
    private native LinkResult<Integer> n_is_photo_mode_supported();

    @Deprecated
    private native LinkResult<Integer> n_is_storage_select_supported();

    @Deprecated
    private native LinkResult<Integer> n_is_file_gpsinfo_supported();

    @Deprecated
    private native LinkResult<Integer> n_should_show_external_storage_space();

    private native LinkResult<Integer> n_get_external_storage_state();

    private native LinkResult<LinkSpace> n_get_storage_space(int storage);

    private native LinkResult<List<LinkFile>> n_get_file_list(int fileType, int page, int pageSize);

    private native LinkResult<List<Integer>> n_get_file_dir();

    private native LinkResult<List<LinkMenu>> n_get_menu(boolean hasAction);

    private native LinkResult<String> n_get_menu_state(int menuType);

    private native LinkResult<Integer> n_set_menu_state(int menuType, String menuValue);

    private native LinkResult<Integer> n_software_update(int[] chipTypes, String[] versions, int fileCnt);

    private native LinkResult<Integer> n_get_ota_support_state();

    private native LinkResult<Integer> n_send_upgrade_file(int chipType, String path);

    private native LinkResult<Integer> n_get_power_support_state();

    private native LinkResult<Integer> n_take_photo();

    private native LinkResult<Integer> n_time_sync();

    private native LinkResult<Integer> n_storage_select(int storageType);

    private native LinkResult<Integer> n_storage_format(int formatType);

    private native LinkResult<Boolean> n_check_capability(int type);

    private native LinkResult<Boolean> n_config_net_channel();

    private native LinkResult<Boolean> n_clear_net_channel_config();

    private native String n_sdk_version();

    // Called from native code.
    private static void postProgressMessageFromNative(Object link, double major, double minor, double power, double min) {
        // Runs on whatever thread native code calls from; the event is dropped silently when there
        // is no reference, the instance has been collected, or no handler exists.
        if (link == null) {
            return;
        }

        Link l = ((WeakReference<Link>) link).get();
        if (l == null) {
            return;
        }

        NotifyHandler handler = l.handler;
        if (handler == null) {
            return;
        }

        // Posts only when a callback is set now; the runnable then runs on the handler's looper
        // thread, where dispatchProgress checks the callback again.
        if (l.progressCallback != null) {
            handler.post(() -> dispatchProgress(l, major, minor, power, min));
        }
    }

    /**
     * Runs on the handler's thread and passes the four values through unchanged.
     */
    private static void dispatchProgress(Link l, double major, double minor, double power, double min) {
        // The callback may have been cleared since the post.
        LinkProgressCallback callback = l.progressCallback;
        if (callback != null) {
            callback.onProgress(major, minor, power, min);
        }
    }

    // Called from native code.
    private static void postNotifyMessageFromNative(Object link, int type, String extra) {
        // Same drop rules as the progress path: no reference, a collected instance or no handler
        // ends the call.
        if (link == null) {
            return;
        }

        Link l = ((WeakReference<Link>) link).get();
        if (l == null) {
            return;
        }

        NotifyHandler handler = l.handler;
        if (handler == null) {
            return;
        }

        // obtainMessage takes a pooled Message already aimed at this handler;
        // NotifyHandler.handleMessage later turns it into a broadcast on the looper thread.
        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.obj = extra;
        handler.sendMessage(msg);
    }

    private boolean bindToWiFiNet() {

        // Returns NetworkBinder's success flag for binding to Wi-Fi; context must already be set
        // by init.
        return NetworkBinder.setChannel(context, NetworkBinder.BindType.WIFI);
    }

    private boolean clearNetBind() {

        // Same call with BindType.CLEAR, returning its success flag.
        return NetworkBinder.setChannel(context, NetworkBinder.BindType.CLEAR);
    }

    private String getWiFiSSIDByAndroid() {
        // Strips the surrounding double quotes from the SSID WifiManager reports; a null SSID, or
        // one reported without quotes, yields an empty string.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        return isQuoted(ssid) ? ssid.substring(1, ssid.length() - 1) : "";
    }

    private boolean isQuoted(String s) {

        // Requires a length above 2, so "\"cam\"" passes while the bare pair "\"\"" counts as
        // unquoted.
        return s != null && s.length() > 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"';
    }

    private static int compareKeysDescending(Integer k1, Integer k2) {

        // Positive when k2 is larger, so larger keys sort first; for example k1=1 and k2=3 gives
        // 2, which puts 3 before 1.
        return k2 - k1;
    }

    static {

        // Loads the library when the class initializes, before any native method, n_setup in the
        // constructor included, can run.
        System.loadLibrary("adselink");
    }

    private String getDHCPServerIP() {

        // Returns null before init, and also when WifiManager has no DHCP info.
        if (context == null) {
            return null;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            return ipToString(dhcpInfo.serverAddress);
        }

        return null;
    }

    private static String ipToString(int ip) {

        return (ip & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 24) & 0xFF);
    }
}
