/*
 * Stand-in (test class path): the Wi-Fi trail camera that the app's Link talks to, standing in for
 * the device behind the native library "adselink" (ShadowLink forwards Link's native methods
 * here). It answers from its own state: connection, clock and time sync, work mode, recording and
 * its clock, photos (timed ones at their interval) and snapshots written as real files, its
 * settings menu, an eMMC and a TF card kept as folders under a temp dir (space computed from their
 * files; the card can be taken out and put back), file lists, delete, copy eMMC -> TF with
 * progress, battery, stream URLs, capabilities and firmware version. Its files, thumbnails and
 * live view are served over HTTP on 127.0.0.1. When its own state changes (card out or in,
 * recording started on the camera, battery ...) it sends the notification back through Link's
 * postNotifyMessageFromNative. Plain public calls let a run or a test act on it; reset() puts it
 * back to its factory state.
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInCamera {

    /** Storage indexes (LinkCode.StorageType). */
    public static final int EMMC = 0;
    public static final int TF = 1;

    /** LinkCode.ErrorCode values this camera answers with. */
    private static final int ERR_PARAM = 10000;
    private static final int ERR_NET_TIMEOUT = 10303;
    private static final int ERR_NET_OTHER = 10304;
    private static final int ERR_NOT_INIT = 10500;
    private static final int ERR_NOT_CONNECT = 10700;
    private static final int ERR_DEVICE_NOT_ADAPT = 10804;
    private static final int ERR_MENU_UPGRADE = 10903;

    /** LinkCode.StateCode values. */
    private static final int STATE_FILE_NOT_EXIST = -1;
    private static final int STATE_STORAGE_NONE = -7;
    private static final int STATE_STORAGE_ERROR = -8;
    private static final int STATE_STORAGE_FULL = -9;
    private static final int STATE_PARAM_ERROR = -16;
    private static final int STATE_ILLEGAL = -18;

    /** Below this many free bytes a storage counts as full. */
    private static final long FULL_BELOW = 256 * 1024;
    /** Bytes a second of video takes. */
    private static final int VIDEO_BYTES_PER_SECOND = 32 * 1024;
    /** The camera's clock starts here until the app syncs it (2020-01-01 00:00:00 UTC). */
    private static final long FACTORY_CLOCK = 1577836800000L;

    private static StandInCamera instance;

    private final File rootDir;
    private final CameraHttpServer http;

    // What the native library keeps: the weak reference n_setup gave, and whether n_init ran.
    private Object linkWeak;
    private boolean sdkInitialized;

    private String name;
    private String ssidName;
    private String ssidSuffix;
    private String wifiPassword;
    private String wifiMac;
    private String bleMac;
    private String firmwareVersion;
    private final Set<Integer> capabilities = new HashSet<>();

    private boolean poweredOn;
    private boolean connected;
    private boolean heartbeatOn;
    private int heartbeatInterval;
    private long clockOffset;

    private int workMode;
    private boolean recording;
    private long recStartCameraTime;
    private int recStorage;

    private int batteryState;
    private int batteryPercent;
    private int powerType;

    private CameraStorage emmc;
    private CameraStorage tf;
    private volatile boolean cardInserted;
    private int cardFault;
    private int selectedStorage;

    private CameraMenuSet menus;

    /** The running timed photo in mode 2001, or null. */
    private Thread timedPhotoThread;

    private volatile int copyState;
    private volatile int copyProgress;
    private Thread copyThread;

    /** Its own addresses, kept through reset(); its SSID ends in the Wi-Fi MAC's last two bytes. */
    private final String factoryWifiMac;
    private final String factoryBleMac;

    private StandInCamera(String wifiMac, String bleMac) {
        factoryWifiMac = wifiMac;
        factoryBleMac = bleMac;
        try {
            rootDir = Files.createTempDirectory("standin-camera").toFile();
            http = new CameraHttpServer(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> CameraStorage.deleteTree(rootDir)));
        reset();
    }

    public static synchronized StandInCamera getInstance() {
        if (instance == null) {
            instance = new StandInCamera("02:1A:2B:3C:4D:5E", "02:1A:2B:3C:4D:5F");
        }
        return instance;
    }

    /**
     * Another camera of the same model near the phone, with its own addresses (and so its own SSID
     * and BLE name). Link talks to getInstance() only: this one is heard and paired over Bluetooth.
     */
    public static StandInCamera another(String wifiMac, String bleMac) {
        return new StandInCamera(wifiMac, bleMac);
    }

    /**
     * Factory state: powered on, not connected, clock unsynced, video mode, empty eMMC and TF card
     * (card inserted), full battery, default settings. The link to Link (n_setup, n_init) is kept.
     */
    public synchronized void reset() {
        stopCopy();
        timedPhotoThread = null;
        name = "TrailCam";
        wifiMac = factoryWifiMac;
        bleMac = factoryBleMac;
        ssidName = name;
        ssidSuffix = wifiMac.substring(12).replace(":", "");
        wifiPassword = "12345678";
        firmwareVersion = "TH-CAM V1.0.4";
        capabilities.clear();
        for (int cap : new int[]{0, 1, 2, 3, 4, 9, 10}) {
            capabilities.add(cap);
        }
        poweredOn = true;
        connected = false;
        heartbeatOn = false;
        heartbeatInterval = 5;
        clockOffset = FACTORY_CLOCK - System.currentTimeMillis();
        workMode = 1;
        recording = false;
        batteryState = 0;
        batteryPercent = 100;
        powerType = 2;
        CameraStorage.deleteTree(rootDir);
        emmc = new CameraStorage("/emmc", new File(rootDir, "emmc"), 4L * 1024 * 1024 * 1024);
        tf = new CameraStorage("/tf", new File(rootDir, "tf"), 32L * 1024 * 1024 * 1024);
        cardInserted = true;
        cardFault = 0;
        selectedStorage = EMMC;
        menus = new CameraMenuSet(name, ssidName, ssidSuffix, wifiPassword);
        copyState = 0;
        copyProgress = 0;
    }

    // ---------------------------------------------------------------------------------------
    // Plain calls for a run or a test.

    public synchronized String getName() {
        return name;
    }

    /** The Wi-Fi network the camera opens: its SSID name and suffix, e.g. "TrailCam-4D5E". */
    public synchronized String getSsid() {
        return ssidSuffix == null || ssidSuffix.isEmpty() ? ssidName : ssidName + "-" + ssidSuffix;
    }

    public synchronized String getWifiPassword() {
        return wifiPassword;
    }

    /** The BSSID of the camera's access point. */
    public synchronized String getWifiMac() {
        return wifiMac;
    }

    /** What the camera advertises over Bluetooth LE: its SSID as name, and its BLE address. */
    public synchronized String getBleName() {
        return getSsid();
    }

    public synchronized String getBleMac() {
        return bleMac;
    }

    public synchronized boolean isPoweredOn() {
        return poweredOn;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized int getWorkMode() {
        return workMode;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized boolean isHeartbeatOn() {
        return heartbeatOn;
    }

    /** The camera's own clock; it equals the phone's only after a time sync. */
    public synchronized long cameraTimeMillis() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** The active option name of a setting, or null. */
    public synchronized String menuValue(int cmd) {
        CameraMenuSet.Entry entry = menus.get(cmd);
        return entry == null ? null : entry.activeName();
    }

    /** Root folder of a storage (EMMC or TF); its Photo, Video and Event folders hold the files. */
    public synchronized File storageDir(int storage) {
        return storage(storage).root;
    }

    public synchronized void setCapacity(int storage, long bytes) {
        storage(storage).capacity = bytes;
    }

    /** Writes a photo, as the camera would take it now, onto a storage. */
    public synchronized File addPhoto(int storage) {
        return writePhoto(storage(storage));
    }

    /** Writes a video of the given length onto a storage. */
    public synchronized File addVideo(int storage, int seconds) {
        return writeVideo(storage(storage), seconds);
    }

    /** Writes any file into a folder (LinkCode.DirType) of a storage. */
    public synchronized File addFile(int storage, int dirType, String fileName, byte[] content) {
        File file = new File(storage(storage).dir(dirType), fileName);
        write(file, content);
        return file;
    }

    /** Takes the TF card out: recording onto it stops and its files are lost from view. */
    public synchronized void removeCard() {
        if (!cardInserted) {
            return;
        }
        cardInserted = false;
        if (recording && recStorage == TF) {
            recording = false;
        }
        if (selectedStorage == TF) {
            selectedStorage = EMMC;
        }
        sendNotification(110, null);
    }

    /** Puts the TF card back, with the files it held. */
    public synchronized void insertCard() {
        if (cardInserted) {
            return;
        }
        cardInserted = true;
        sendNotification(109, null);
    }

    public synchronized boolean isCardInserted() {
        return cardInserted;
    }

    /** A card fault (LinkCode.StorageState 3..8), or 0 for none. */
    public synchronized void setCardFault(int state) {
        cardFault = state;
    }

    /** The record key on the camera itself. */
    public synchronized void startRecordingOnDevice() {
        workMode = 1;
        if (startRecording() == 0) {
            sendNotification(100, null);
        }
    }

    public synchronized void stopRecordingOnDevice() {
        if (recording) {
            stopRecording();
            sendNotification(101, null);
        }
    }

    /** The mode key on the camera itself: 0 photo (notifies 117), 1 video (notifies 116). */
    public synchronized void switchModeOnDevice(int mode) {
        if (!recording && (mode == 0 || mode == 1)) {
            workMode = mode;
            sendNotification(mode == 0 ? 117 : 116, null);
        }
    }

    /** New battery reading (LinkCode.BatteryState and percent); notifies 122 on falling low. */
    public synchronized void setBattery(int state, int percent) {
        boolean fellLow = state == 2 && (batteryState < 2 || batteryState == 5);
        batteryState = state;
        batteryPercent = percent;
        if (fellLow) {
            sendNotification(122, String.valueOf(percent));
        }
    }

    public synchronized void setCapability(int type, boolean supported) {
        if (supported) {
            capabilities.add(type);
        } else {
            capabilities.remove(type);
        }
    }

    /** Switches the camera off: a connected app hears 124 and the link drops. */
    public synchronized void powerOff() {
        sendNotification(124, null);
        recording = false;
        poweredOn = false;
        connected = false;
    }

    public synchronized void powerOn() {
        poweredOn = true;
    }

    /**
     * Sends a notification (LinkCode.NotifyCode) to the app as the native library does, through
     * Link's private static postNotifyMessageFromNative with the weak reference n_setup gave.
     * Nothing is sent while no app is connected.
     */
    public synchronized void sendNotification(int code, String extra) {
        if (!connected || linkWeak == null) {
            return;
        }
        try {
            Method post = Link.class.getDeclaredMethod("postNotifyMessageFromNative",
                    Object.class, int.class, String.class);
            post.setAccessible(true);
            post.invoke(null, linkWeak, code, extra);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // The native side of Link (called by ShadowLink).

    synchronized void setup(Object linkWeakReference) {
        linkWeak = linkWeakReference;
    }

    synchronized void init() {
        sdkInitialized = true;
    }

    synchronized LinkResult<Void> connect() {
        if (!sdkInitialized) {
            return code(ERR_NOT_INIT);
        }
        if (!poweredOn) {
            return code(ERR_NET_TIMEOUT);
        }
        connected = true;
        return ok(null);
    }

    synchronized void disconnect() {
        connected = false;
    }

    synchronized void heartbeat(boolean on) {
        heartbeatOn = on;
    }

    synchronized void setHeartbeatInterval(int seconds) {
        heartbeatInterval = seconds;
    }

    synchronized LinkResult<Integer> timeSync() {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        clockOffset = 0;
        return ok(0);
    }

    synchronized LinkResult<Boolean> netChannel(boolean bind) {
        Link link = linkWeak == null ? null : ((WeakReference<Link>) linkWeak).get();
        if (link == null || !sdkInitialized) {
            return code(ERR_NOT_INIT);
        }
        try {
            Method method = Link.class.getDeclaredMethod(bind ? "bindToWiFiNet" : "clearNetBind");
            method.setAccessible(true);
            return ok((Boolean) method.invoke(link));
        } catch (ReflectiveOperationException e) {
            return code(ERR_NET_OTHER);
        }
    }

    synchronized LinkResult<List<LinkStreamUrl>> streamUrls() {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        List<LinkStreamUrl> urls = new ArrayList<>();
        for (int mode : new int[]{0, 1}) {
            if (mode == 0 && !capabilities.contains(0)) {
                continue;
            }
            LinkStreamUrl url = new LinkStreamUrl();
            url.setMode(mode);
            url.setUrl(http.baseUrl() + "/live/" + mode);
            urls.add(url);
        }
        return ok(urls);
    }

    /** The battery on channel 1, the only one this camera has. */
    synchronized LinkResult<LinkBattery> battery(int channel) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        if (channel != 1) {
            return code(ERR_PARAM);
        }
        LinkBattery battery = new LinkBattery();
        battery.setState(batteryState);
        battery.setPercent(batteryPercent);
        battery.setWorkingPower(powerType);
        return ok(battery);
    }

    synchronized LinkResult<LinkSoftwareVersion> softwareVersion() {
        return connected ? ok(new LinkSoftwareVersion()) : code(ERR_NOT_CONNECT);
    }

    synchronized LinkResult<String> systemVersion() {
        return connected ? ok(firmwareVersion) : code(ERR_NOT_CONNECT);
    }

    /** Settings back to factory values; the camera's name and Wi-Fi stay. */
    synchronized LinkResult<Integer> systemReset() {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        if (recording) {
            return ok(STATE_ILLEGAL);
        }
        menus.reset(name, ssidName, ssidSuffix, wifiPassword);
        workMode = 1;
        return ok(0);
    }

    synchronized LinkResult<Integer> setTimedValue(int cmd, int seconds) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        CameraMenuSet.Entry entry = menus.get(cmd);
        String value = cmd == 1034 ? String.valueOf(seconds)
                : CameraMenuSet.formatSeconds(entry == null ? null : entry.rule, seconds);
        return ok(menus.setValue(cmd, 0, value, seconds));
    }

    synchronized LinkResult<Integer> setMonitoringPeriod(int slot, String start, String end) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        if (start == null || end == null) {
            return ok(STATE_PARAM_ERROR);
        }
        return ok(menus.setValue(1029, slot, start + "-" + end, 0));
    }

    synchronized LinkResult<Integer> setCameraName(String newName) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        int state = menus.setValue(1039, 0, newName, newName == null ? 0 : newName.length());
        if (state == 0) {
            name = newName;
        }
        return ok(state);
    }

    synchronized LinkResult<Integer> setCameraPassword(String password) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        return ok(menus.setValue(1042, 0, password, password == null ? 0 : password.length()));
    }

    synchronized LinkResult<Integer> setWifiSsid(String ssid) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        int state = menus.setValue(4013, 0, ssid, ssid == null ? 0 : ssid.length());
        if (state == 0) {
            ssidName = ssid;
        }
        return ok(state);
    }

    synchronized LinkResult<Integer> setWifiPassword(String password) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        int state = menus.setValue(4014, 0, password, password == null ? 0 : password.length());
        if (state == 0) {
            wifiPassword = password;
        }
        return ok(state);
    }

    synchronized LinkResult<String> wifiValue(int which) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        return ok(which == 0 ? getSsid() : which == 1 ? wifiPassword : wifiMac);
    }

    synchronized LinkResult<LinkWifiSSID> wifiSsidFromDevice() {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        LinkWifiSSID ssid = new LinkWifiSSID();
        ssid.setSSID(ssidName);
        ssid.setExpand(ssidSuffix);
        return ok(ssid);
    }

    /** Work modes: 0 photo, 1 video, 2 playback, 1015 time-lapse video, 2001 timed photo. */
    synchronized LinkResult<Integer> setWorkMode(int mode) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        boolean known = mode == 1 || mode == 2 || mode == 1015
                || ((mode == 0 || mode == 2001) && capabilities.contains(0));
        if (!known) {
            return ok(STATE_PARAM_ERROR);
        }
        if (recording && mode != workMode) {
            return ok(STATE_ILLEGAL);
        }
        timedPhotoThread = null;
        workMode = mode;
        return ok(0);
    }

    synchronized LinkResult<Integer> workMode() {
        return connected ? ok(workMode) : code(ERR_NOT_CONNECT);
    }

    synchronized LinkResult<Integer> setVideoRecState(int state) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        if (state == 1) {
            return ok(startRecording());
        } else if (state == 0) {
            if (recording) {
                stopRecording();
            }
            return ok(0);
        }
        return ok(STATE_PARAM_ERROR);
    }

    synchronized LinkResult<Integer> videoRecState() {
        return connected ? ok(recording ? 1 : 0) : code(ERR_NOT_CONNECT);
    }

    /** Seconds recorded so far, 0 when not recording. */
    synchronized LinkResult<Integer> videoRecTime() {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        return ok(recording ? (int) ((cameraTimeMillis() - recStartCameraTime) / 1000) : 0);
    }

    /**
     * One photo, or as many as the burst setting asks for, in photo modes only. In timed-photo
     * mode with an interval set (2001 "3S"), a press starts photos at that interval and the next
     * press stops them.
     */
    synchronized LinkResult<Integer> takePhoto() {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        if (workMode != 0 && workMode != 2001) {
            return ok(STATE_ILLEGAL);
        }
        Matcher interval = Pattern.compile("^(\\d+)S$").matcher(String.valueOf(menuValue(2001)));
        if (workMode == 2001 && interval.find()) {
            if (timedPhotoThread != null) {
                timedPhotoThread = null;
                return ok(0);
            }
            timedPhotoThread = new Thread(() -> runTimedPhoto(Integer.parseInt(interval.group(1))),
                    "standin-camera-timed-photo");
            timedPhotoThread.setDaemon(true);
            timedPhotoThread.start();
            return ok(0);
        }
        CameraStorage target = captureStorage();
        int count = 1;
        Matcher burst = Pattern.compile("(\\d+)$").matcher(String.valueOf(menuValue(2002)));
        if (burst.find()) {
            count = Integer.parseInt(burst.group(1));
        }
        for (int i = 0; i < count; i++) {
            if (target.free() < FULL_BELOW) {
                return ok(STATE_STORAGE_FULL);
            }
            writePhoto(target);
        }
        return ok(0);
    }

    /** A photo taken while recording, onto the storage being recorded to. */
    synchronized LinkResult<Integer> snapshot() {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        if (!recording) {
            return ok(STATE_ILLEGAL);
        }
        CameraStorage target = storage(recStorage);
        if (target.free() < FULL_BELOW) {
            return ok(STATE_STORAGE_FULL);
        }
        writePhoto(target);
        return ok(0);
    }

    synchronized LinkResult<Integer> capability(int which) {
        return connected ? ok(capabilities.contains(which) ? 1 : 0) : code(ERR_NOT_CONNECT);
    }

    synchronized LinkResult<Boolean> checkCapability(int type) {
        return connected ? ok(capabilities.contains(type)) : code(ERR_NOT_CONNECT);
    }

    /** LinkCode.StorageState of the TF card. */
    synchronized LinkResult<Integer> externalStorageState() {
        return connected ? ok(cardState()) : code(ERR_NOT_CONNECT);
    }

    /** Free and total bytes of storage 0 (eMMC) or 1 (TF card; 0/0 without a card). */
    synchronized LinkResult<LinkSpace> storageSpace(int storage) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        if (storage != EMMC && storage != TF) {
            return code(ERR_PARAM);
        }
        LinkSpace space = new LinkSpace();
        if (storage == EMMC || cardUsable()) {
            CameraStorage s = storage(storage);
            space.setFree(s.free());
            space.setTotal(s.capacity);
        }
        return ok(space);
    }

    synchronized LinkResult<Integer> storageSelect(int storage) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        if (storage == TF && !cardUsable()) {
            return ok(STATE_STORAGE_NONE);
        }
        if (storage != EMMC && storage != TF) {
            return ok(STATE_PARAM_ERROR);
        }
        selectedStorage = storage;
        return ok(0);
    }

    synchronized LinkResult<Integer> storageFormat(int storage) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        if (storage == TF && !cardInserted) {
            return ok(STATE_STORAGE_NONE);
        }
        if (storage == TF && cardFault == 7) {
            return ok(STATE_STORAGE_ERROR);
        }
        if (storage != EMMC && storage != TF) {
            return ok(STATE_PARAM_ERROR);
        }
        if ((recording && recStorage == storage) || copyState == 1) {
            return ok(STATE_ILLEGAL);
        }
        storage(storage).format();
        if (storage == TF) {
            cardFault = 0;
        }
        return ok(0);
    }

    /** Dir types (LinkCode.DirType) of the selected storage. */
    synchronized LinkResult<List<Integer>> fileDir() {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        return ok(selectedStorage == TF && !cardUsable() ? new ArrayList<>() : storage(selectedStorage).dirTypes());
    }

    /** One page of a folder of the selected storage, newest first. */
    synchronized LinkResult<List<LinkFile>> fileList(int dirType, int page, int pageSize) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        if (dirType < 0 || dirType >= CameraStorage.DIR_NAMES.length || page < 0 || pageSize <= 0) {
            return code(ERR_PARAM);
        }
        List<LinkFile> list = new ArrayList<>();
        if (selectedStorage == TF && !cardUsable()) {
            return ok(list);
        }
        CameraStorage storage = storage(selectedStorage);
        List<File> files = storage.files(dirType);
        long from = (long) page * pageSize;
        for (long i = from; i < files.size() && i < from + pageSize; i++) {
            File file = files.get((int) i);
            String path = storage.devicePath(file);
            LinkFile linkFile = new LinkFile();
            linkFile.setName(file.getName());
            linkFile.setSize(file.length());
            linkFile.setTimestamp(file.lastModified());
            linkFile.setDownloadUrl(http.baseUrl() + "/file" + path);
            linkFile.setShowUrl(http.baseUrl() + "/file" + path);
            linkFile.setThumbUrl(http.baseUrl() + "/thumb" + path);
            linkFile.setExtra(path);
            list.add(linkFile);
        }
        return ok(list);
    }

    synchronized LinkResult<Integer> deleteFile(String devicePath) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        if (devicePath != null && devicePath.startsWith(tf.id + "/") && !cardInserted) {
            return ok(STATE_STORAGE_NONE);
        }
        File file = resolve(devicePath);
        if (file == null || !file.isFile()) {
            return ok(STATE_FILE_NOT_EXIST);
        }
        return ok(file.delete() ? 0 : -5);
    }

    /** Starts copying one eMMC file to the same folder of the TF card; progress is polled. */
    synchronized LinkResult<Integer> copyFile(String devicePath) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        File source = emmc.resolve(devicePath);
        if (source == null) {
            return ok(STATE_PARAM_ERROR);
        }
        if (!source.isFile()) {
            return ok(STATE_FILE_NOT_EXIST);
        }
        if (!cardInserted) {
            return ok(STATE_STORAGE_NONE);
        }
        if (!cardUsable()) {
            return ok(STATE_STORAGE_ERROR);
        }
        if (tf.free() < source.length() + FULL_BELOW) {
            return ok(STATE_STORAGE_FULL);
        }
        if (copyState == 1) {
            return ok(STATE_ILLEGAL);
        }
        File target = new File(tf.dir(CameraStorage.dirTypeOf(source)), source.getName());
        copyState = 1;
        copyProgress = 0;
        copyThread = new Thread(() -> runCopy(source, target), "standin-camera-copy");
        copyThread.setDaemon(true);
        copyThread.start();
        return ok(0);
    }

    /** 0 idle, 1 copying, 2 failed, 3 done. */
    LinkResult<Integer> fileCopyState() {
        return connected ? ok(copyState) : code(ERR_NOT_CONNECT);
    }

    /** Percent of the running or last copy. */
    LinkResult<Integer> fileCopyProgress() {
        return connected ? ok(copyProgress) : code(ERR_NOT_CONNECT);
    }

    synchronized LinkResult<String> fileGpsInfo(String devicePath) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        return code(ERR_DEVICE_NOT_ADAPT);
    }

    synchronized LinkResult<List<LinkMenu>> menu() {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        menus.report(4008, emmc.free() + "/" + emmc.capacity);
        menus.report(4009, cardUsable() ? tf.free() + "/" + tf.capacity : "0/0");
        menus.report(4021, firmwareVersion);
        return ok(menus.toLinkMenus());
    }

    synchronized LinkResult<String> menuState(int cmd) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        String value = menuValue(cmd);
        return value == null ? code(ERR_PARAM) : ok(value);
    }

    /** A value that switches another setting on or off is set, and answered with ERR_MENU_UPGRADE. */
    synchronized LinkResult<Integer> setMenuState(int cmd, String value) {
        if (!connected) {
            return code(ERR_NOT_CONNECT);
        }
        int state = menus.select(cmd, value);
        return state == CameraMenuSet.MENU_UPGRADE ? code(ERR_MENU_UPGRADE) : ok(state);
    }

    /** Firmware updates are not offered by this camera. */
    synchronized LinkResult<Integer> notAdapted() {
        return connected ? code(ERR_DEVICE_NOT_ADAPT) : code(ERR_NOT_CONNECT);
    }

    /** 0: this camera takes no firmware update from the app. */
    synchronized LinkResult<Integer> otaSupportState() {
        return connected ? ok(0) : code(ERR_NOT_CONNECT);
    }

    synchronized LinkResult<Integer> powerSupportState() {
        return connected ? ok(powerType) : code(ERR_NOT_CONNECT);
    }

    // ---------------------------------------------------------------------------------------
    // Used by the HTTP server.

    /** The file a URL path such as "/tf/Video/MOVI0001.MP4" names, or null. */
    synchronized File fileForUrl(String urlPath) {
        if (urlPath.startsWith(tf.id + "/") && !cardInserted) {
            return null;
        }
        return resolve(urlPath);
    }

    /** One live frame of mode 0 or 1, or null when no app is connected. */
    synchronized byte[] liveFrame(String mode) {
        if (!connected || !("0".equals(mode) || "1".equals(mode))) {
            return null;
        }
        return CameraImages.frame(Integer.parseInt(mode), cameraTimeMillis(), 320, 180);
    }

    // ---------------------------------------------------------------------------------------

    private CameraStorage storage(int index) {
        if (index == EMMC) {
            return emmc;
        } else if (index == TF) {
            return tf;
        }
        throw new IllegalArgumentException("no storage " + index);
    }

    private File resolve(String devicePath) {
        File file = emmc.resolve(devicePath);
        return file != null ? file : tf.resolve(devicePath);
    }

    private int cardState() {
        if (!cardInserted) {
            return 1;
        }
        if (cardFault != 0) {
            return cardFault;
        }
        return tf.free() < FULL_BELOW ? 2 : 0;
    }

    /** States 0, 2, 3 and 4 leave the card readable. */
    private boolean cardUsable() {
        int state = cardState();
        return state == 0 || state == 2 || state == 3 || state == 4;
    }

    /** Photos and videos go to a working TF card, else to the eMMC. */
    private CameraStorage captureStorage() {
        return cardState() == 0 ? tf : emmc;
    }

    private int startRecording() {
        if (recording) {
            return 0;
        }
        if (workMode != 1 && workMode != 1015) {
            return STATE_ILLEGAL;
        }
        CameraStorage target = captureStorage();
        if (target.free() < FULL_BELOW) {
            return STATE_STORAGE_FULL;
        }
        recording = true;
        recStorage = target == tf ? TF : EMMC;
        recStartCameraTime = cameraTimeMillis();
        return 0;
    }

    private void stopRecording() {
        recording = false;
        int seconds = (int) Math.max(1, (cameraTimeMillis() - recStartCameraTime) / 1000);
        writeVideo(storage(recStorage), seconds);
    }

    private File writePhoto(CameraStorage storage) {
        File file = storage.nextFile(0, "PICT", "JPG");
        write(file, CameraImages.frame(0, cameraTimeMillis(), 640, 360));
        return file;
    }

    /** An MP4 file of the right size: an "ftyp" box, then a "free" box for the seconds recorded. */
    private File writeVideo(CameraStorage storage, int seconds) {
        File file = storage.nextFile(1, "MOVI", "MP4");
        int size = Math.max(1, seconds) * VIDEO_BYTES_PER_SECOND;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // A video the camera records holds playable media, but this file holds only a 24-byte ftyp
        // box and a free box that fills the rest, with no moov or mdat box, so no player finds a
        // track in it; only its size follows the recorded length, e.g. 10 seconds give 10 * 32768
        // = 327680 bytes.
        buffer.putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes());
        buffer.putInt(size - 24).put("free".getBytes());
        write(file, buffer.array());
        return file;
    }

    private void write(File file, byte[] content) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        file.setLastModified(cameraTimeMillis());
    }

    /** A photo every given seconds, for as long as this run is the camera's timed photo. */
    private void runTimedPhoto(int seconds) {
        try {
            while (true) {
                Thread.sleep(seconds * 1000L);
                synchronized (this) {
                    if (timedPhotoThread != Thread.currentThread()) {
                        return;
                    }
                    CameraStorage target = captureStorage();
                    if (target.free() >= FULL_BELOW) {
                        writePhoto(target);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Copies in 64 KB steps at about 4 MB/s, so the progress can be watched. */
    private void runCopy(File source, File target) {
        long total = Math.max(1, source.length());
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                if (!cardInserted) {
                    throw new IOException("card removed");
                }
                out.write(buffer, 0, read);
                done += read;
                // 100 only once the copy is done: the app starts the next copy as soon as it reads 100.
                copyProgress = (int) Math.min(99, done * 100 / total);
                Thread.sleep(16);
            }
            target.setLastModified(source.lastModified());
            copyState = 3;
            copyProgress = 100;
        } catch (IOException | InterruptedException e) {
            target.delete();
            copyState = 2;
        }
    }

    private void stopCopy() {
        Thread thread = copyThread;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            copyThread = null;
        }
    }

    private static <T> LinkResult<T> ok(T data) {
        LinkResult<T> result = new LinkResult<>();
        result.setData(data);
        return result;
    }

    private static <T> LinkResult<T> code(int code) {
        LinkResult<T> result = new LinkResult<>();
        result.setCode(code);
        return result;
    }
}
