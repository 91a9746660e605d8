/*
 * Rewrites a device settings menu for display. I18NMenuName reads the menu's numeric command code,
 * replaces the menu title with a string resource, and passes the menu to one option formatter
 * chosen for that code. Each formatter walks the menu's LinkMenuOption list, matches substrings or
 * digit runs in each option's raw name, and writes a label through setDisplay, falling back to the
 * raw name when no test matches. String.contains is case-sensitive and every chain stops at its
 * first hit, so branch order decides which label overlapping tokens get. The only shared state is
 * the LinkMenu passed in, which is changed in place; nothing is returned or cached.
 */
package com.pelveren.lercenker.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelveren.lercenker.R;
import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkMenuOption;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 国际化转换 多语言处理时,没有对应的语言,则展示内部id
 */
public class I18NUtil {

    /**
     * Entry point: localizes the title and, for most codes, the option labels of one menu. A null
     * Context returns before anything is touched, so the menu keeps its raw name and any existing
     * option displays. Every case ends in break, so case order has no effect. Adding a code means
     * adding one case that picks a title resource and, if its options need labels, one formatter
     * call.
     */
    public static void I18NMenuName(Context ctx, LinkMenu menu) {
        if (ctx == null)
            return;

        String name = null;
        // A code with no case here leaves name null, so the check after the switch keeps the
        // device-supplied title and no option is relabeled.
        switch (menu.getCmd()) {
            case 1001:
                name = ctx.getString(R.string.unifiedlink_command_loop_rec);
                I18NOptionMinute(ctx, menu);
                break;

            case 1015:
                name = ctx.getString(R.string.unifiedlink_command_lapse_rec);
                I18NOptionLapseRecord(ctx, menu);
                break;

            case 1005:
                name = ctx.getString(R.string.unifiedlink_command_parking_guard);
                I18NOptionLevel(ctx, menu);
                break;

            case 1016:
                name = ctx.getString(R.string.unifiedlink_command_parking_rec_fps);
                I18NOptionLapseRecordFPS(ctx, menu);
                break;

            case 1017:
                name = ctx.getString(R.string.unifiedlink_command_parking_rec_duration);
                I18NOptionHour(ctx, menu);
                break;

            case 1000:
                name = ctx.getString(R.string.unifiedlink_command_auto_wonderful_rec);
                I18NOptionBool(ctx, menu);
                break;

            // Resolution-style codes use I18NOptionResolutionRecommended, which adds the
            // recommended marker to any option whose extra field is set.
            case 1002:
                name = ctx.getString(R.string.unifiedlink_command_video_resolution);
                I18NOptionResolutionRecommended(ctx, menu);
                break;

            case 1006:
                name = ctx.getString(R.string.unifiedlink_command_gsensor);
                I18NOptionLevel(ctx, menu);
                break;

            case 1007:
                name = ctx.getString(R.string.unifiedlink_command_mic);
                I18NOptionBool(ctx, menu);
                break;

            case 1008:
                name = ctx.getString(R.string.unifiedlink_command_hdr);
                I18NOptionBool(ctx, menu);
                break;

            case 1013:
                name = ctx.getString(R.string.unifiedlink_command_pip_style);
                I18NOptionPIP(ctx, menu);
                break;

            case 1009:
                name = ctx.getString(R.string.unifiedlink_command_pip_switch);
                I18NOptionBool(ctx, menu);
                break;

            case 1004:
                name = ctx.getString(R.string.unifiedlink_command_motion_detect);
                I18NOptionBool(ctx, menu);
                break;

            // This code shares the resolution formatter with 1002, so its options also get the
            // recommended marker when their extra field is non-empty.
            case 1014:
                name = ctx.getString(R.string.menu_command_slow_motion);
                I18NOptionResolutionRecommended(ctx, menu);
                break;

            case 1011:
                name = ctx.getString(R.string.unifiedlink_command_magnification);
                I18NOptionBool(ctx, menu);
                break;

            case 1012:
                name = ctx.getString(R.string.unifiedlink_command_date_tag);
                I18NOptionBool(ctx, menu);
                break;

            // This code uses the same title resource as 1012 but a different formatter, one that
            // also recognizes DATE and DATETIME tokens besides OFF and ON.
            case 2005:
                name = ctx.getString(R.string.unifiedlink_command_date_tag);
                I18photoDateTimeOption(ctx, menu);
                break;

            case 1021:
                name = ctx.getString(R.string.unifiedlink_command_mirror);
                I18NOptionBool(ctx, menu);
                break;
            case 1022:
                name = ctx.getString(R.string.unifiedlink_command_ldc);
                I18NOptionBool(ctx, menu);
                break;

            // Here the formatter runs before the title lookup. Both steps only write to the menu,
            // so the order does not change the result.
            case 1018:
                I18NOptionBool(ctx, menu);
                name = ctx.getString(R.string.linksdk_menu_wdr);
                break;

            // Some codes set only a title. Their options are neither translated nor copied, so
            // whatever display value the options already carry stays as it was.
            case 4020:
                name = ctx.getString(R.string.menu_command_reset);
                break;

            // Options that need no translation still go through OptionDisplayKeepOriginal, so
            // their display text is set from the raw option name.
            case 2000:
                name = ctx.getString(R.string.unifiedlink_command_photo_resolution);
                OptionDisplayKeepOriginal(menu);
                break;

            case 2003:
                name = ctx.getString(R.string.unifiedlink_command_photo_quality);
                OptionDisplayKeepOriginal(menu);
                break;

            case 2002:
                name = ctx.getString(R.string.unifiedlink_command_continue_photo);
                I18NOptionBurst(ctx, menu);
                break;

            case 1036:
                name = ctx.getString(R.string.unifiedlink_command_date_format);
                I18NOptionDateFormat(ctx, menu);
                break;

            case 2001:
                name = ctx.getString(R.string.unifiedlink_command_timed_photo);
                I18NOptionTimerCapture(ctx, menu);
                break;

            case 4015:
                name = ctx.getString(R.string.unifiedlink_command_boot_sound);
                I18NOptionBool(ctx, menu);
                break;
            case 4017:
                name = ctx.getString(R.string.unifiedlink_command_auto_shutdown);
                I18NOptionMinute(ctx, menu);
                break;

            case 4000:
                name = ctx.getString(R.string.unifiedlink_command_screen_brightness);
                I18NOptionLevel(ctx, menu);
                break;

            case 4001:
                name = ctx.getString(R.string.unifiedlink_command_volume);
                I18NOptionLevel(ctx, menu);
                break;

            case 1020:
                name = ctx.getString(R.string.unifiedlink_command_flip);
                I18NOptionFlip(ctx, menu);
                break;

            case 4016:
                name = ctx.getString(R.string.unifiedlink_command_screen_off_delay);
                OptionDisplayKeepOriginal(menu);
                break;

            case 1019:
                name = ctx.getString(R.string.unifiedlink_command_codec_type);
                OptionDisplayKeepOriginal(menu);
                break;

            // The network name and password menus get a title only; their option values are left
            // untouched.
            case 4013:
                name = ctx.getString(R.string.unifiedlink_command_wifi_ssid);
                break;

            case 4014:
                name = ctx.getString(R.string.unifiedlink_command_wifi_pwd);
                break;

            case 4006:
                name = ctx.getString(R.string.unifiedlink_command_light_frequency);
                OptionDisplayKeepOriginal(menu);
                break;

            case 3001:
                name = ctx.getString(R.string.unifiedlink_command_white_balance);
                I18NOptionWhiteBalance(ctx, menu);
                break;

            case 2004:
                name = ctx.getString(R.string.unifiedlink_command_color);
                OptionDisplayKeepOriginal(menu);
                break;

            case 3003:
                name = ctx.getString(R.string.unifiedlink_command_iso);
                I18NOptionISO(ctx, menu);
                break;

            case 3002:
                name = ctx.getString(R.string.unifiedlink_command_sharpness);
                OptionDisplayKeepOriginal(menu);
                break;

            case 3000:
                name = ctx.getString(R.string.unifiedlink_command_ev);
                OptionDisplayKeepOriginal(menu);
                break;

            case 4003:
                name = ctx.getString(R.string.unifiedlink_command_tv_out);
                OptionDisplayKeepOriginal(menu);
                break;

            // Uses the gyro variant of the on/off formatter, which adds a calibration label.
            case 4007:
                name = ctx.getString(R.string.unifiedlink_command_gyro);
                I18NOptionBoolGyro(ctx, menu);
                break;

            case 1040:
                name = ctx.getString(R.string.unifiedlink_command_hunt_mode);
                I18NOptionHuntMode(ctx, menu);
                break;

            case 4021:
                name = ctx.getString(R.string.unifiedlink_command_device_version);
                break;
            case 4002:
                name = ctx.getString(R.string.unifiedlink_command_artificial_intelligence);
                I18NOptionBool(ctx, menu);
                break;

            case 1032:
                name = ctx.getString(R.string.unifiedlink_command_timed_photo_interval);
                break;

            case 4004:
                name = ctx.getString(R.string.unifiedlink_command_key_tone);
                I18NOptionBool(ctx, menu);
                break;

            case 1023:
                I18NOptionBool(ctx, menu);
                name = ctx.getString(R.string.unifiedlink_command_ir_led);
                break;

            case 1025:
                I18NOptionBool(ctx, menu);
                name = ctx.getString(R.string.unifiedlink_command_white_led);
                break;

            case 1024:
                I18NOptionIrLedBrightness(ctx, menu);
                name = ctx.getString(R.string.unifiedlink_command_ir_led_brightness);
                break;

            case 1038:
                I18NOptionBool(ctx, menu);
                name = ctx.getString(R.string.unifiedlink_command_device_name_watermark);
                break;

            case 1026:
                name = ctx.getString(R.string.unifiedlink_command_pir_interval);
                break;

            case 1027:
                I18NOptionLevel(ctx, menu);
                name = ctx.getString(R.string.unifiedlink_command_pir_sensitivity);
                break;

            case 1028:
                I18NOptionBool(ctx, menu);
                name = ctx.getString(R.string.unifiedlink_command_monitor_period_switch);
                break;

            case 1029:
                name = ctx.getString(R.string.unifiedlink_command_monitor_period);
                OptionDisplayKeepOriginal(menu);
                break;

            case 4018:
                name = ctx.getString(R.string.unifiedlink_command_usb_mode);
                I18NOptionUSBMode(ctx, menu);
                break;

            case 1035:
                name = ctx.getString(R.string.unifiedlink_command_time_format);
                I18NOptionTimeFormat(ctx, menu);
                break;

            // This code shares the title resource with 2001, but its options go through
            // I18NOptionTimeLapse, which knows NORMAL and VIDEO tokens instead of timer counts.
            case 1030:
                I18NOptionTimeLapse(ctx, menu);
                name = ctx.getString(R.string.unifiedlink_command_timed_photo);
                break;
            case 1031:
                name = ctx.getString(R.string.menu_command_time_lapse_resolution);
                OptionDisplayKeepOriginal(menu);
                break;
            case 4005:
                name = ctx.getString(R.string.unifiedlink_command_device_language);
                I18NOptionDeviceLanguage(ctx, menu);
                break;

            case 1045:
                name = ctx.getString(R.string.unifiedlink_command_wifi_led);
                I18NOptionBool(ctx, menu);
                break;

            case 4012:
                name = ctx.getString(R.string.unifiedlink_command_bt_switch_mode);
                I18NOptionBool(ctx, menu);
                break;

            case 1034:
                name = ctx.getString(R.string.unifiedlink_command_loop_recording_time);
                break;

            case 1033:
                I18NOptionBool(ctx, menu);
                name = ctx.getString(R.string.unifiedlink_command_loop_storage);
                break;

            case 1037:
                name = ctx.getString(R.string.unifiedlink_command_wifi_off);
                I18NOptionMinute(ctx, menu);
                break;

            case 1039:
                name = ctx.getString(R.string.unifiedlink_command_device_name);
                break;

            case 4008:
                name = ctx.getString(R.string.unifiedlink_command_internal_card_space);
                break;

            case 4009:
                name = ctx.getString(R.string.unifiedlink_command_external_card_space);
                break;
            case 4010:
                name = ctx.getString(R.string.unifiedlink_command_format_internal_card);
                break;
            case 4011:
                name = ctx.getString(R.string.unifiedlink_command_format_external_card);
                break;

        }
        // TextUtils.isEmpty covers both the null left by an unmatched code and an empty resource
        // string, so the title is replaced only by a non-empty translation.
        if (!TextUtils.isEmpty(name)) {
            menu.setName(name);
        }
    }

    /**
     * Sets each option's display to its unchanged name. It is used for codes whose option names
     * are shown as they come from the device, so the display field is still filled in for them.
     */
    private static void OptionDisplayKeepOriginal(LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            option.setDisplay(option.getName());
        }
    }

    /**
     * Maps a device language token to that language's own name. The names are hard-coded rather
     * than loaded from resources, so they read the same whatever the phone's locale. Tests run in
     * order and the first substring hit wins: "SC" is checked before "TC", a lowercase "zh" falls
     * into the traditional-Chinese branch, and "en" is accepted alongside "EN". For example
     * "LANG_DE" misses every earlier token and becomes "Deutsch". An unknown token is shown
     * unchanged.
     */
    private static void I18NOptionDeviceLanguage(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("SC")) {
                display = "简体中文";
            } else if (name.contains("TC") || name.contains("zh")) {
                display = "繁体中文";
            } else if (name.contains("EN") || name.contains("en")) {
                display = "English";
            } else if (name.contains("FR")) {
                display = "Français";
            } else if (name.contains("DE")) {
                display = "Deutsch";
            } else if (name.contains("ES")) {
                display = "Español";
            } else if (name.contains("JP")) {
                display = "日本語";
            } else if (name.contains("IT")) {
                display = "Italiano";
            } else if (name.contains("KR")) {
                display = "Korean";
            } else if (name.contains("PO")) {
                display = "Português";
            } else if (name.contains("RU")) {
                display = "Русский";
            } else if (name.contains("PL")) {
                display = "Polski";
            } else if (name.contains("NL")) {
                display = "Nelerlands";
            } else if (name.contains("CZ")) {
                display = "Cesky";
            } else if (name.contains("SWE")) {
                display = "Svenska";
            } else if (name.contains("TH")) {
                display = "ไทย";
            } else if (name.contains("HU")) {
                display = "Hungarian";
            } else if (name.contains("RO")) {
                display = "Romanian";
            } else if (name.contains("VN")) {
                display = "Tiếng Việt";
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * Checks CHARGE, then UVC, then STORAGE. A name holding more than one of these tokens takes
     * the first in that order, and a name with none stays raw.
     */
    private static void I18NOptionUSBMode(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("CHARGE")) {
                display = ctx.getString(R.string.unifiedlink_command_option_usb_charge);
            } else if (name.contains("UVC")) {
                display = ctx.getString(R.string.unifiedlink_command_option_usb_uvc);
            } else if (name.contains("STORAGE")) {
                display = ctx.getString(R.string.unifiedlink_command_option_usb_storage);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    private static void I18NOptionHuntMode(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            // PHOTO_MOVIE contains both MOVIE and PHOTO, so it has to be tested first. Moving it
            // down would label the combined mode as video only, because the MOVIE test would match
            // first.
            if (name.contains("PHOTO_MOVIE")) {
                display = ctx.getString(R.string.unifiedlink_command_option_hunt_mode_photo_video);
            } else if (name.contains("MOVIE")) {
                display = ctx.getString(R.string.unifiedlink_command_option_hunt_mode_video);
            } else if (name.contains("PHOTO")) {
                display = ctx.getString(R.string.unifiedlink_command_option_hunt_mode_photo);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * Same OFF and ON handling as I18NOptionBool, with an extra calibration label for the gyro
     * menu.
     */
    private static void I18NOptionBoolGyro(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            // CALIBRATION contains ON, so it must stay the first test.
            if (name.contains("CALIBRATION")) {
                display = ctx.getString(R.string.unifiedlink_command_option_calibration);
            } else if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("ON")) {
                display = ctx.getString(R.string.unifiedlink_command_option_on);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * Labels frame-rate options from the digit run at the start of the name. OFF is tested first
     * because it carries no number. Names without a leading digit are shown raw.
     */
    private static void I18NOptionLapseRecordFPS(Context ctx, LinkMenu menu) {
        // The pattern is anchored with ^, so digits that appear only later in the name do not
        // match and the raw name is kept.
        Pattern pattern = Pattern.compile("^[0-9]+");
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else {
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    // A name containing MS is taken as a frame interval in milliseconds and
                    // converted to frames per second by integer division. For example, "200MS"
                    // gives 1000 / 200 = 5, and "300MS" gives 3 because the remainder is dropped.
                    if (name.contains("MS")) {
                        int fps = 1000 / Integer.parseInt(matcher.group(0));
                        display = String.format(ctx.getString(R.string.linksdk_menu_option_fps), String.valueOf(fps));
                    } else {
                        // Without MS the digits are already a rate, so "30FPS" formats the fps
                        // string with "30" unchanged.
                        display = String.format(ctx.getString(R.string.linksdk_menu_option_fps), matcher.group(0));
                    }
                } else {
                    display = name;
                }
            }

            option.setDisplay(display);
        }
    }

    /**
     * The upper-case level tokens are tried before the mixed-case range and motion tokens. Because
     * contains is case-sensitive, "LongRange" matches none of the earlier tests; for instance
     * "LOW" is not found inside it.
     */
    private static void I18NOptionIrLedBrightness(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("AUTO")) {
                display = ctx.getString(R.string.unifiedlink_command_option_auto);
            } else if (name.contains("ECONOMY")) {
                display = ctx.getString(R.string.unifiedlink_command_option_economy);
            } else if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("HIGH")) {
                display = ctx.getString(R.string.unifiedlink_command_option_high);
            } else if (name.contains("MED")) {
                display = ctx.getString(R.string.unifiedlink_command_option_middle);
            } else if (name.contains("LOW")) {
                display = ctx.getString(R.string.unifiedlink_command_option_low);
            } else if (name.contains("LongRange")) {
                display = ctx.getString(R.string.unifiedlink_command_option_long_range);
            } else if (name.contains("MotionFast")) {
                display = ctx.getString(R.string.unifiedlink_command_option_fast_motion);
            } else if (name.contains("ShortRange")) {
                display = ctx.getString(R.string.unifiedlink_command_option_short_range);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * Shared by most on/off settings. OFF is tested before ON. Any name containing neither token,
     * such as a numeric value, is shown as it is.
     */
    private static void I18NOptionBool(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("ON")) {
                display = ctx.getString(R.string.unifiedlink_command_option_on);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * Used for sensitivity, brightness and volume style settings. MED and MID both map to the
     * middle label, so either spelling reads the same. Because OFF and ON come first, a name like
     * "HIGH_ON" is labeled on, not high.
     */
    private static void I18NOptionLevel(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("ON")) {
                display = ctx.getString(R.string.unifiedlink_command_option_on);
            } else if (name.contains("HIGH")) {
                display = ctx.getString(R.string.unifiedlink_command_option_high);
            } else if (name.contains("MED")) {
                display = ctx.getString(R.string.unifiedlink_command_option_middle);
            } else if (name.contains("MID")) {
                display = ctx.getString(R.string.unifiedlink_command_option_middle);
            } else if (name.contains("LOW")) {
                display = ctx.getString(R.string.unifiedlink_command_option_low);
            } else if (name.contains("AUTO")) {
                display = ctx.getString(R.string.unifiedlink_command_option_auto);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * After OFF and ON, the leading digit run is taken as the minute count and fills a minute
     * format string. Names without leading digits are shown raw.
     */
    private static void I18NOptionMinute(Context ctx, LinkMenu menu) {
        Pattern pattern = Pattern.compile("^[0-9]+");
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("ON")) {
                display = ctx.getString(R.string.unifiedlink_command_option_on);
            } else {
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    String minute = matcher.group(0);
                    // The singular check compares the digit text, not its value. "1MIN" picks the
                    // singular resource, "3MIN" picks the plural one with "3", and "01MIN" also
                    // gets the plural form.
                    if (minute.equals("1")) {
                        display = String.format(ctx.getString(R.string.linksdk_menu_option_minute), minute);
                    } else {
                        display = String.format(ctx.getString(R.string.linksdk_menu_option_minutes), minute);
                    }
                } else {
                    display = name;
                }
            }
            option.setDisplay(display);
        }
    }

    /**
     * Uses the same leading-digit approach as the minute formatter, but with one hour resource for
     * every count and no ON branch. For example, "12H" becomes the hour string formatted with
     * "12".
     */
    private static void I18NOptionHour(Context ctx, LinkMenu menu) {
        Pattern pattern = Pattern.compile("^[0-9]+");
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else {
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    display = String.format(ctx.getString(R.string.linksdk_menu_option_hour), matcher.group(0));
                } else {
                    display = name;
                }
            }
            option.setDisplay(display);
        }
    }

    /**
     * Applies the usual OFF and ON mapping first, then two overrides that use hard-coded Chinese
     * text instead of resources.
     */
    private static void I18photoDateTimeOption(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("ON")) {
                display = ctx.getString(R.string.unifiedlink_command_option_on);
            } else {
                display = name;
            }
            // Both checks run independently after the chain. DATETIME also contains DATE, so a
            // DATETIME name first gets the date label and is then overwritten by the date-and-time
            // label. Swapping these two ifs would show every DATETIME option as date only.
            if (name.contains("DATE")) {
                display = "日期";
            }
            if (name.contains("DATETIME")) {
                display = "日期&时间";
            }
            option.setDisplay(display);
        }
    }

    /**
     * OFF maps to off, and Single is formatted as "1". Other names use their leading digits, so
     * "5S" fills the timer-photo string with "5".
     */
    private static void I18NOptionTimerCapture(Context ctx, LinkMenu menu) {
        Pattern pattern = Pattern.compile("^[0-9]+");
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("Single")) {
                display = String.format(ctx.getString(R.string.linksdk_menu_option_timer_photo), "1");
            } else {
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    display = String.format(ctx.getString(R.string.linksdk_menu_option_timer_photo), matcher.group(0));
                } else {
                    display = name;
                }
            }
            option.setDisplay(display);
        }
    }

    /**
     * Layout tokens are matched in order. 1T1B2S contains 1T1B, so the plain 1T1B test has to come
     * last; otherwise every 1T1B2S option would get the 1T1B label.
     */
    private static void I18NOptionPIP(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("1T1F")) {
                display = ctx.getString(R.string.unifiedlink_command_option_pip_before_full);
            } else if (name.contains("2T2F")) {
                display = ctx.getString(R.string.unifiedlink_command_option_pip_last_full);
            } else if (name.contains("1T1B2S")) {
                display = ctx.getString(R.string.unifiedlink_command_option_pip_before_big);
            } else if (name.contains("1T1S2B")) {
                display = ctx.getString(R.string.unifiedlink_command_option_pip_before_small);
            } else if (name.contains("3T3F")) {
                display = ctx.getString(R.string.unifiedlink_command_option_pip_incar_big);
            } else if (name.contains("1T1B")) {
                display = ctx.getString(R.string.unifiedlink_command_option_pip_only_before_big);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * Unlike the other numeric formatters, this pattern takes the trailing digit run, so "BURST_3"
     * fills the burst string with "3". OFF maps to the single-photo label rather than to off.
     */
    private static void I18NOptionBurst(Context ctx, LinkMenu menu) {
        Pattern pattern = Pattern.compile("\\d+$");
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_single_photo);
            } else {
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    display = String.format(ctx.getString(R.string.linksdk_menu_option_burst), matcher.group(0));
                } else {
                    display = name;
                }
            }
            option.setDisplay(display);
        }
    }

    /**
     * OFF and ON labels are applied first. Any option with a non-empty extra field is then
     * relabeled as its raw name plus the recommended marker in parentheses, which discards the on
     * or off label.
     */
    private static void I18NOptionResolutionRecommended(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("ON")) {
                display = ctx.getString(R.string.unifiedlink_command_option_on);
            } else {
                display = name;
            }
            if (!TextUtils.isEmpty(option.getExtra())) {
                // For example, the name "4K" with extra set is shown as "4K(" followed by the
                // recommended resource text and ")".
                display = name + "(" + ctx.getString(R.string.unifiedlink_command_option_extra_resolution_recommended) + ")";
            }
            option.setDisplay(display);
        }
    }

    /**
     * The three date-order tokens do not contain one another, so the branch order does not change
     * the result. Other names are shown raw.
     */
    private static void I18NOptionDateFormat(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("YMD")) {
                display = ctx.getString(R.string.unifiedlink_command_option_format_date_ymd);
            } else if (name.contains("MDY")) {
                display = ctx.getString(R.string.unifiedlink_command_option_parking_rec_duration_mdy);
            } else if (name.contains("DMY")) {
                display = ctx.getString(R.string.unifiedlink_command_option_parking_rec_duration_dmy);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * 24H and 12H select the two clock-format resources. Any other value keeps its raw name.
     */
    private static void I18NOptionTimeFormat(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String display;
            String name = option.getName();
            if (name.contains("24H")) {
                display = ctx.getString(R.string.unifiedlink_command_option_parking_rec_duration_24h);
            } else if (name.contains("12H")) {
                display = ctx.getString(R.string.unifiedlink_command_option_parking_rec_duration_12h);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * Handles both switch-style and mode-style names. After OFF and ON, NORMAL reads as off and
     * LAPSE as on, so a two-mode setting is shown as a switch.
     */
    private static void I18NOptionLapseRecord(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("ON")) {
                display = ctx.getString(R.string.unifiedlink_command_option_on);
            } else if (name.contains("NORMAL")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("LAPSE")) {
                display = ctx.getString(R.string.unifiedlink_command_option_on);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * After OFF and ON, NORMAL and VIDEO get their own time-lapse resources instead of on or off
     * labels.
     */
    private static void I18NOptionTimeLapse(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String display;
            String name = option.getName();
            if (name.contains("OFF")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("ON")) {
                display = ctx.getString(R.string.unifiedlink_command_option_on);
            } else if (name.contains("NORMAL")) {
                display = ctx.getString(R.string.unifiedlink_command_time_lapse_normal);
            } else if (name.contains("VIDEO")) {
                display = ctx.getString(R.string.unifiedlink_command_time_lapse_resolution);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * DIR_NONE maps to off. DIR_MIRRORXY uses the 180-degree resource, and the single-axis tokens
     * get left-right or up-down labels.
     */
    private static void I18NOptionFlip(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            // DIR_MIRRORXY must be tested before DIR_MIRRORX, which it contains
            if (name.contains("DIR_NONE")) {
                display = ctx.getString(R.string.unifiedlink_command_option_off);
            } else if (name.contains("DIR_MIRRORXY")) {
                display = ctx.getString(R.string.unifiedlink_command_option_flip_180);
            } else if (name.contains("DIR_MIRRORX")) {
                display = ctx.getString(R.string.unifiedlink_command_option_flip_left_to_right);
            } else if (name.contains("DIR_MIRRORY")) {
                display = ctx.getString(R.string.unifiedlink_command_option_flip_up_to_down);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * Only upper-case tokens are recognized, so a lower-case "auto" would be shown unchanged. AUTO
     * is tested first, so a name that also contains a light-source token is labeled auto.
     */
    private static void I18NOptionWhiteBalance(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("AUTO")) {
                display = ctx.getString(R.string.unifiedlink_command_option_auto);
            } else if (name.contains("DAYLIGHT")) {
                display = ctx.getString(R.string.unifiedlink_command_option_sunlight);
            } else if (name.contains("CLOUDY")) {
                display = ctx.getString(R.string.unifiedlink_command_option_cloudy);
            } else if (name.contains("TUNGSTEN")) {
                display = ctx.getString(R.string.unifiedlink_command_option_tungsten);
            } else if (name.contains("FLUORESCENT")) {
                display = ctx.getString(R.string.unifiedlink_command_option_fluorescent);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }

    /**
     * Only the mixed-case "Auto" is translated; every other value is shown as its raw name.
     */
    private static void I18NOptionISO(Context ctx, LinkMenu menu) {
        for (LinkMenuOption option : menu.getOptions()) {
            String name = option.getName();
            String display;
            if (name.contains("Auto")) {
                display = ctx.getString(R.string.unifiedlink_command_option_auto);
            } else {
                display = name;
            }
            option.setDisplay(display);
        }
    }
}
