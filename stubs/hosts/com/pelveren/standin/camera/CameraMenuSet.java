/*
 * Stand-in (test class path): the settings menu of the stand-in trail camera behind Link. It holds
 * each setting's options, rule and active value, applies the values the app sets (with the
 * camera's own rules: a value must be one of the options or within the rule's range, and some
 * switches enable or disable other settings, which changes the menu's shape), and hands out fresh
 * copies on every get.
 */
package com.pelveren.standin.camera;

import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkMenuOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The camera's settings, keyed by command number. Order ranges group them as the app shows them:
 * 101-199 video, 201-299 photo, 301-399 image quality, 401-499 device.
 */
final class CameraMenuSet {

    /** LinkCode.CommandType. */
    static final int TYPE_NORMAL = 1;
    static final int TYPE_EDITABLE = 2;

    /** select's answer when the value was set and switched another setting on or off. */
    static final int MENU_UPGRADE = 10903;

    /** Settings that another setting switches on and off: switch command to dependent command. */
    private static final int[][] SWITCHES = {
            {1028, 1029}, // monitoring period on/off -> the periods
            {1030, 1032}, // PIR time lapse on/off -> its interval
            {1038, 1039}, // name watermark on/off -> the camera name
            {1041, 1042}, // camera password on/off -> the password
            {1023, 1024}, // IR LED on/off -> its brightness
    };

    private final Map<Integer, Entry> entries = new LinkedHashMap<>();

    /** One setting as the camera keeps it. */
    static final class Entry {
        final int cmd;
        final String name;
        final String rule;
        final int type;
        final int order;
        final List<String[]> options = new ArrayList<>(); // {name, extra}
        int active;
        boolean enabled = true;

        Entry(int cmd, String name, String rule, int type, int order, int active, String... optionNames) {
            this.cmd = cmd;
            this.name = name;
            this.rule = rule;
            this.type = type;
            this.order = order;
            this.active = active;
            for (String option : optionNames) {
                options.add(new String[]{option, null});
            }
        }

        String activeName() {
            return active >= 0 && active < options.size() ? options.get(active)[0] : null;
        }

        LinkMenu toLinkMenu() {
            LinkMenu menu = new LinkMenu();
            menu.setCmd(cmd);
            menu.setName(name);
            menu.setRule(rule);
            menu.setType(type);
            menu.setOrder(order);
            menu.setActive(active);
            menu.setEnabled(enabled);
            List<LinkMenuOption> list = new ArrayList<>();
            for (String[] option : options) {
                LinkMenuOption o = new LinkMenuOption();
                o.setName(option[0]);
                o.setDisplay(option[0]);
                o.setExtra(option[1]);
                list.add(o);
            }
            menu.setOptions(list);
            return menu;
        }
    }

    CameraMenuSet(String cameraName, String ssidName, String ssidSuffix, String wifiPassword) {
        reset(cameraName, ssidName, ssidSuffix, wifiPassword);
    }

    /** Back to the factory settings (the camera's name and Wi-Fi are kept by the caller). */
    void reset(String cameraName, String ssidName, String ssidSuffix, String wifiPassword) {
        entries.clear();
        // Video
        add(new Entry(1002, "Video Resolution", null, TYPE_NORMAL, 101, 1, "1440P30FPS", "1080P30FPS", "720P60FPS"));
        entries.get(1002).options.get(1)[1] = "recommended";
        add(new Entry(1001, "Loop Recording", null, TYPE_NORMAL, 102, 2, "OFF", "1MIN", "3MIN", "5MIN"));
        add(new Entry(1034, "Video Length", "MS#600#5", TYPE_NORMAL, 103, 0, "60"));
        add(new Entry(1015, "Time-lapse Recording", null, TYPE_NORMAL, 104, 0, "OFF", "1SEC", "5SEC", "10SEC"));
        add(new Entry(1007, "Microphone", null, TYPE_NORMAL, 105, 0, "ON", "OFF"));
        add(new Entry(1012, "Date Stamp", null, TYPE_NORMAL, 106, 0, "ON", "OFF"));
        add(new Entry(1013, "PIP Style", null, TYPE_NORMAL, 107, 0, "1T1F", "1T1B"));
        // Photo
        add(new Entry(2000, "Photo Resolution", null, TYPE_NORMAL, 201, 1, "24M", "12M", "8M"));
        add(new Entry(2001, "Timed Photo", null, TYPE_NORMAL, 202, 0, "OFF", "Single", "3S", "10S"));
        add(new Entry(2002, "Burst", null, TYPE_NORMAL, 203, 0, "OFF", "BURST_3", "BURST_5"));
        add(new Entry(2003, "Photo Quality", null, TYPE_NORMAL, 204, 0, "FINE", "NORMAL"));
        add(new Entry(2005, "Photo Stamp", null, TYPE_NORMAL, 205, 2, "OFF", "DATE", "DATETIME"));
        // Image quality
        add(new Entry(3000, "EV", null, TYPE_NORMAL, 301, 1, "-1.0", "0.0", "+1.0"));
        add(new Entry(3001, "White Balance", null, TYPE_NORMAL, 302, 0, "AUTO", "DAYLIGHT", "CLOUDY"));
        add(new Entry(3003, "ISO", null, TYPE_NORMAL, 303, 0, "Auto", "100", "400"));
        add(new Entry(3002, "Sharpness", null, TYPE_NORMAL, 304, 1, "STRONG", "NORMAL", "SOFT"));
        // Device
        add(new Entry(1040, "Hunting Mode", null, TYPE_NORMAL, 401, 0, "PHOTO", "MOVIE", "PHOTO_MOVIE"));
        add(new Entry(1027, "PIR Sensitivity", null, TYPE_NORMAL, 402, 1, "HIGH", "MED", "LOW"));
        add(new Entry(1026, "PIR Interval", "HMS#3600#5", TYPE_NORMAL, 403, 0, "00:00:30"));
        add(new Entry(1028, "Monitoring Period", null, TYPE_NORMAL, 404, 0, "OFF", "ON"));
        add(new Entry(1029, "Monitoring Period Time", "HM", TYPE_NORMAL, 405, 0, "08:00-18:00", "20:00-06:00"));
        add(new Entry(1030, "Time Lapse", null, TYPE_NORMAL, 406, 0, "OFF", "ON"));
        add(new Entry(1032, "Time Lapse Interval", "HMS#86399#60", TYPE_NORMAL, 407, 0, "00:30:00"));
        add(new Entry(1023, "IR LED", null, TYPE_NORMAL, 408, 0, "ON", "OFF"));
        add(new Entry(1024, "IR LED Brightness", null, TYPE_NORMAL, 409, 0, "AUTO", "HIGH", "LOW"));
        add(new Entry(1038, "Name Watermark", null, TYPE_NORMAL, 410, 1, "OFF", "ON"));
        add(new Entry(1039, "Camera Name", "T#12#1", TYPE_EDITABLE, 411, 0, cameraName));
        add(new Entry(1035, "Time Format", null, TYPE_NORMAL, 412, 0, "24H", "12H"));
        add(new Entry(1036, "Date Format", null, TYPE_NORMAL, 413, 0, "YMD", "MDY", "DMY"));
        add(new Entry(4005, "Language", null, TYPE_NORMAL, 414, 0, "EN", "SC", "TC", "RU"));
        add(new Entry(4004, "Key Tone", null, TYPE_NORMAL, 415, 0, "ON", "OFF"));
        add(new Entry(1037, "Wi-Fi Auto Off", null, TYPE_NORMAL, 416, 1, "OFF", "3MIN", "5MIN"));
        add(new Entry(1041, "Camera Password", null, TYPE_NORMAL, 417, 0, "OFF", "ON"));
        add(new Entry(1042, "Camera Password Value", "T#6#4", TYPE_EDITABLE, 418, 0, "0000"));
        add(new Entry(1043, "Temperature Unit", null, TYPE_NORMAL, 419, 0, "C", "F"));
        add(new Entry(1045, "Wi-Fi LED", null, TYPE_NORMAL, 420, 0, "ON", "OFF"));
        add(new Entry(4013, "Wi-Fi SSID", "T#20#1", TYPE_EDITABLE, 421, 0, ssidName));
        entries.get(4013).options.get(0)[1] = ssidSuffix;
        add(new Entry(4014, "Wi-Fi Password", "T#32#8", TYPE_EDITABLE, 422, 0, wifiPassword));
        add(new Entry(4008, "Internal Storage", null, TYPE_NORMAL, 423, 0, ""));
        add(new Entry(4009, "TF Card", null, TYPE_NORMAL, 424, 0, ""));
        add(new Entry(4010, "Format Internal Storage", null, TYPE_NORMAL, 425, -1));
        add(new Entry(4011, "Format TF Card", null, TYPE_NORMAL, 426, -1));
        add(new Entry(4020, "System Reset", null, TYPE_NORMAL, 427, -1));
        add(new Entry(4021, "Firmware Version", null, TYPE_NORMAL, 428, 0, ""));
        applySwitches();
    }

    private void add(Entry entry) {
        entries.put(entry.cmd, entry);
    }

    /** Returns whether a setting was switched on or off. */
    private boolean applySwitches() {
        boolean changed = false;
        for (int[] pair : SWITCHES) {
            Entry dependent = entries.get(pair[1]);
            if (dependent != null) {
                boolean enabled = "ON".equals(entries.get(pair[0]).activeName());
                changed |= dependent.enabled != enabled;
                dependent.enabled = enabled;
            }
        }
        return changed;
    }

    Entry get(int cmd) {
        return entries.get(cmd);
    }

    /** Fresh copies, so what the app does to them never reaches the camera. */
    List<LinkMenu> toLinkMenus() {
        List<LinkMenu> list = new ArrayList<>();
        for (Entry entry : entries.values()) {
            list.add(entry.toLinkMenu());
        }
        return list;
    }

    /**
     * Selects the option named value. Returns 0, MENU_UPGRADE when that switched another setting on
     * or off, or a LinkCode.StateCode: -16 for an unknown command or a value that is not one of its
     * options, -21 for a disabled setting.
     */
    int select(int cmd, String value) {
        Entry entry = entries.get(cmd);
        if (entry == null || value == null) {
            return -16;
        }
        if (!entry.enabled) {
            return -21;
        }
        for (int i = 0; i < entry.options.size(); i++) {
            if (value.equals(entry.options.get(i)[0])) {
                entry.active = i;
                return applySwitches() ? MENU_UPGRADE : 0;
            }
        }
        return -16;
    }

    /**
     * Sets the one value of an editable or timed setting after checking it against the rule
     * ("type#max#min": a length for text, seconds for times). Returns 0, -16 or -21.
     */
    int setValue(int cmd, int optionIndex, String value, long measure) {
        Entry entry = entries.get(cmd);
        if (entry == null || value == null || optionIndex < 0 || optionIndex >= entry.options.size()) {
            return -16;
        }
        if (!entry.enabled) {
            return -21;
        }
        if (!withinRule(entry.rule, measure)) {
            return -16;
        }
        entry.options.get(optionIndex)[0] = value;
        return 0;
    }

    /** Writes a value the camera itself reports (storage space, firmware version). */
    void report(int cmd, String value) {
        Entry entry = entries.get(cmd);
        if (entry != null && !entry.options.isEmpty()) {
            entry.options.get(0)[0] = value;
        }
    }

    static boolean withinRule(String rule, long measure) {
        if (rule == null) {
            return true;
        }
        String[] parts = rule.split("#");
        if (parts.length != 3) {
            return true;
        }
        return measure <= Long.parseLong(parts[1]) && measure >= Long.parseLong(parts[2]);
    }

    /** Seconds written in the rule's time type: HMS "01:02:05", HM "01:02", MS "02:05". */
    static String formatSeconds(String rule, int seconds) {
        String type = rule == null ? "HMS" : rule.split("#")[0];
        int h = seconds / 3600;
        int m = (seconds / 60) % 60;
        int s = seconds % 60;
        if ("HM".equals(type)) {
            return String.format(Locale.US, "%02d:%02d", h, m);
        } else if ("MS".equals(type)) {
            return String.format(Locale.US, "%02d:%02d", m, s);
        }
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }
}
