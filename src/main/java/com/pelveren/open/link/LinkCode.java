/*
 * Nested interfaces group integer codes for capabilities, software and directory types, copy,
 * battery, storage and mode states, notifications, commands, operation results and errors, plus
 * power sources. Each nested interface is its own namespace, so the same number in two groups (0
 * is both LINK_BATTERY_FULL and LINK_WORKMODE_PHOTO) means unrelated things and has to be read
 * together with its group. Every field is implicitly public, static and final with a constant
 * initializer, so callers get the value inlined at compile time and must be recompiled when one
 * changes.
 */
package com.pelveren.open.link;

/**
 * 数据类定义
 */
public interface LinkCode {

    /**
     * 能力属性
     */
    @SuppressWarnings("unused")
    interface Capability {

        /**
         * Ids run 0 to 4 and then 7 to 10, with 5 and 6 unassigned here, so an array indexed by
         * these ids needs length 11 even though only nine ids exist.
         */
        int LINK_CAP_PHOTO_MODE = 0;   //拍照模式;
        int LINK_CAP_MULTIPLE_STORAGE = 1;  //多存储路径;
        int LINK_CAP_STORAGE_SWITCH = 2;  //存储设备切换;
        int LINK_CAP_EXTERNAL_STORAGE_SPACE = 3;   //内存卡容量查询;
        int LINK_CAP_FORMAT_INTERNAL_STORAGE = 4;   //格式化机身内存;
        int LINK_CAP_GPS_IN_FILE = 7;   //文件内GPS数据定位;
        int LINK_CAP_DISPLAY_RT_TRACK = 8;   //实时显示位移轨迹数据;
        int LINK_CAP_VIDEO_REC = 9;   //可以录像;
        int LINK_CAP_REC_TIME = 10;  //可录制时长;
    }

    /**
     * 软件类型
     */
    interface SoftwareType {
        /**
         * The values are distinct powers of two (1, 2, 4), so a combination such as 1 | 4 = 5 can
         * never be mistaken for a single type.
         */
        int LINK_SOFTWARE_FW = 1;  //固件
        int LINK_SOFTWARE_EDOG = 2;  //电子狗
        int LINK_SOFTWARE_MCU = 4;  //MCU
    }

    /**
     * 文件目录类型
     */
    interface DirType {
        int LINK_DIR_PHOTO = 0;  //照片文件目录
        int LINK_DIR_VIDEO = 1;  //视频文件目录
        int LINK_DIR_EVENT = 2; //事件文件目录
    }

    /**
     * 文件拷贝状态
     */
    @SuppressWarnings("unused")
    interface FileCopyState {

        /**
         * NONE is 0, the default of any int field that was never assigned, so an unset copy state
         * reads as no copy.
         */
        int LINK_FILE_COPY_NONE = 0;
        int LINK_FILE_COPY_ON = 1;
        int LINK_FILE_COPY_EXECUTING = 2;
    }

    /**
     * 布尔状态
     */
    @SuppressWarnings("unused")
    interface BoolState {

        /**
         * OFF is 0 and ON is 1, matching the usual false/true integer mapping.
         */
        int LINK_BOOL_STATE_OFF = 0;
        int LINK_BOOL_STATE_ON = 1;
    }

    /**
     * 电量状态
     */
    @SuppressWarnings("unused")
    interface BatteryState {

        /**
         * FULL is 0, so an unset int reads as a full battery; the levels descend from 0 to 4 and
         * CHARGE follows at 5.
         */
        int LINK_BATTERY_FULL = 0;
        int LINK_BATTERY_MED = 1;
        int LINK_BATTERY_LOW = 2;
        int LINK_BATTERY_EXHAUSTED = 3;
        int LINK_BATTERY_EMPTY = 4;
        int LINK_BATTERY_CHARGE = 5;
    }

    /**
     * 存储状态
     */
    @SuppressWarnings("unused")
    interface StorageState {

        /**
         * OK is 0 and every problem state is 1 to 8, so a test of value != LINK_CARD_OK catches
         * all of them.
         */
        int LINK_CARD_OK = 0;
        int LINK_CARD_REMOVED = 1;
        int LINK_CARD_FULL = 2;
        int LINK_CARD_READ_ONLY = 3;
        int LINK_CARD_LOCKED = 4;
        int LINK_CARD_UNFORMATTED = 5;
        int LINK_CARD_UNKNOWN_FORMAT = 6;
        int LINK_CARD_BAD = 7;
        int LINK_CARD_ERROR = 8;
    }

    /**
     * 工作模式
     */
    @SuppressWarnings("unused")
    interface WorkMode {

        /**
         * These follow photo, video, playback order from 0, which is not the order of the matching
         * notifications (VIDEO 116, PHOTO 117, PLAYBACK 118), so translate between the two by
         * name: 117 - 116 = 1 would wrongly give video.
         */
        int LINK_WORKMODE_PHOTO = 0;
        int LINK_WORKMODE_VIDEO = 1;
        int LINK_WORKMODE_PLAYBACK = 2;
    }

    /**
     * 存储设备类型
     */
    @SuppressWarnings("unused")
    interface StorageType {

        int LINK_STORAGE_INTERNAL = 0;
        int LINK_STORAGE_EXTERNAL = 1;
    }

    /**
     * 通知码
     */
    interface NotifyCode {

        /**
         * UNDEFINE is -1, outside the range of real notifications (100 to 125 and 128 to 131), so
         * it cannot clash with one; 126 and 127 are unassigned.
         */
        int LINK_NOTIFY_UNDEFINE = -1;
        int LINK_NOTIFY_REC_STARTED = 100;
        int LINK_NOTIFY_REC_STOPPED = 101;
        int LINK_NOTIFY_REC_LOCKED = 102;
        int LINK_NOTIFY_REC_UNLOCKED = 103;
        int LINK_NOTIFY_REC_TIME_RESET = 104;
        int LINK_NOTIFY_DO_CAPTURE = 105;
        int LINK_NOTIFY_MIC_ON = 106;
        int LINK_NOTIFY_MIC_OFF = 107;
        int LINK_NOTIFY_MOVIE_WR_ERROR = 108;
        int LINK_NOTIFY_CARD_INSERT = 109;
        int LINK_NOTIFY_CARD_REMOVE = 110;
        int LINK_NOTIFY_CARD_SLOW = 111;
        int LINK_NOTIFY_CARD_FULL = 112;
        int LINK_NOTIFY_PIP_STYLE_CHANGED = 113;
        int LINK_NOTIFY_PARKING_GUARD_ON = 114;
        int LINK_NOTIFY_PARKING_GUARD_OFF = 115;
        int LINK_NOTIFY_VIDEO_MODE = 116;
        int LINK_NOTIFY_PHOTO_MODE = 117;
        int LINK_NOTIFY_PLAYBACK_MODE = 118;
        int LINK_NOTIFY_WILL_CHANGE_MODE = 119;
        int LINK_NOTIFY_NEW_USER = 120;
        int LINK_NOTIFY_WIFI_DISCONNECT = 121;
        int LINK_NOTIFY_BATTERY_CHANGE = 122;
        int LINK_NOTIFY_SYSTEM_RESET = 123;
        int LINK_NOTIFY_POWER_OFF = 124;
        int LINK_NOTIFY_CAPTURE_SUCCESS = 125;
        int LINK_NOTIFY_IR_LED_OFF = 128;
        int LINK_NOTIFY_IR_LED_ON = 129;
        int LINK_NOTIFY_LOW_STORAGE_SPACE = 130;
        int LINK_NOTIFY_POWER_CHANGE = 131; //电源类型变更
    }

    /**
     * 指令类型
     */
    interface CommandType {
        /**
         * Neither type is 0, so a type field left at the int default matches no command type.
         */
        int LINK_CMD_TYPE_NORMAL = 1; //常规菜单可以使用setting和setOption接口
        int LINK_CMD_TYPE_EDITABLE = 2; //设置类菜单,可以使用SSID和password的相关接口
    }

    /**
     * 指令码
     */
    interface Command {
        /**
         * UNDEFINE is 0; real commands sit in thousand blocks 1000 to 1045, 2000 to 2005, 3000 to
         * 3003 and 4000 to 4021, with 4019 unassigned.
         */
        int LINK_CMD_UNDEFINE = 0;
        int LINK_CMD_PRE_RECORDING = 1000;
        int LINK_CMD_VIDEO_LOOP_REC = 1001;
        int LINK_CMD_VIDEO_RESOLUTION = 1002;
        int LINK_CMD_AUTO_VIDEO_REC = 1003;
        int LINK_CMD_MOTION_DETECT = 1004;
        int LINK_CMD_PARKING_GUARD = 1005;
        int LINK_CMD_GSENSOR_SENSITIVITY = 1006;
        int LINK_CMD_MIC = 1007;
        int LINK_CMD_HDR = 1008;
        int LINK_CMD_PIP_SINGLE_LENS = 1009;
        int LINK_CMD_VIDEO_COLOR = 1010;
        int LINK_CMD_ZOOM_INOUT = 1011;
        int LINK_CMD_DATE_LOGO = 1012;
        int LINK_CMD_PIP_MULTIPLE_LENS = 1013;
        int LINK_CMD_SLOW_MOTION_REC = 1014;
        int LINK_CMD_TIMELAPSE_REC = 1015;
        int LINK_CMD_TIMELAPSE_REC_FPS = 1016;
        int LINK_CMD_TIMELAPSE_REC_DURATION = 1017;
        int LINK_CMD_WDR = 1018;
        int LINK_CMD_VIDEO_CODEC_TYPE = 1019;
        int LINK_CMD_FLIP = 1020;
        int LINK_CMD_MIRROR = 1021;
        int LINK_CMD_LDC = 1022;
        int LINK_CMD_PIR_IR_LED = 1023;
        int LINK_CMD_PIR_IR_LED_CONFIG = 1024;
        int LINK_CMD_PIR_WHITE_LED = 1025;
        int LINK_CMD_PIR_INTERVAL = 1026;
        int LINK_CMD_PIR_SENSITIVITY = 1027;
        int LINK_CMD_PIR_MONITORING_PERIOD = 1028;
        int LINK_CMD_PIR_MONITORING_PERIOD_TIME = 1029;
        int LINK_CMD_PIR_TIMELAPSE = 1030;
        int LINK_CMD_PIR_TIMELAPSE_SIZE = 1031;
        int LINK_CMD_PIR_TIMELAPSE_TIME = 1032;
        int LINK_CMD_CYCLE_STORAGE = 1033;
        int LINK_CMD_VIDEO_LENGTH = 1034;
        int LINK_CMD_TIME_FORMAT = 1035;
        int LINK_CMD_DATE_FORMAT = 1036;
        int LINK_CMD_AUTO_WIFI_OFF = 1037;
        int LINK_CMD_CAMERA_NAME_SWITCH = 1038;
        int LINK_CMD_CAMERA_NAME = 1039;
        int LINK_CMD_HUNTING_MODE = 1040;
        int LINK_CMD_CAMERA_PASSWORD_SWITCH = 1041;
        int LINK_CMD_CAMERA_PASSWORD = 1042;
        int LINK_CMD_TEMPERATURE_FORMAT = 1043;
        int LINK_CMD_SIDE_PIR = 1044;
        int LINK_CMD_WIFI_LED = 1045;


        int LINK_CMD_EV = 3000;
        int LINK_CMD_WHITE_BALANCE = 3001;
        int LINK_CMD_SHARPNESS = 3002;
        int LINK_CMD_ISO = 3003;


        /**
         * The photo block's lowest value, 2000 for resolution, is declared last; declaration order
         * has no effect on the values.
         */
        int LINK_CMD_TIMER_PHOTO = 2001;
        int LINK_CMD_BURST = 2002;
        int LINK_CMD_PHOTO_QUALITY = 2003;
        int LINK_CMD_PHOTO_COLOR = 2004;
        int LINK_CMD_PHOTO_DATE_STAMP = 2005;
        int LINK_CMD_PHOTO_RESOLUTION = 2000;

        /**
         * BRIGHTNESS is 4000 and VOLUME 4001, the reverse of the listing order.
         */
        int LINK_CMD_VOLUME = 4001;
        int LINK_CMD_BRIGHTNESS = 4000;

        int LINK_CMD_AI_BRAIN = 4002;
        int LINK_CMD_TV_FORMAT = 4003;
        int LINK_CMD_KEY_TONE = 4004;
        int LINK_CMD_LANGUAGE = 4005;
        int LINK_CMD_FLICKER = 4006;
        int LINK_CMD_GYROSCOPE = 4007;
        int LINK_CMD_INTERNAL_STORAGE_SPACE = 4008;
        int LINK_CMD_EXTERNAL_STORAGE_SPACE = 4009;
        int LINK_CMD_FORMAT_INTERNAL_STORAGE = 4010;
        int LINK_CMD_FORMAT_EXTERNAL_STORAGE = 4011;
        int LINK_CMD_BLE_FREE_CONNECT = 4012;
        int LINK_CMD_WIFI_SSID = 4013;
        int LINK_CMD_WIFI_PASSWORD = 4014;
        int LINK_CMD_BOOT_SOUND = 4015;
        int LINK_CMD_SCREEN_OFF_DELAY = 4016;
        int LINK_CMD_POWER_OFF = 4017;
        int LINK_CMD_USB_MODE = 4018;
        int LINK_CMD_SYSTEM_RESET = 4020;
        int LINK_CMD_VERSION = 4021;

    }

    /**
     * 状态码
     */
    interface StateCode {

        /**
         * Success is 0 and failures run from -1 to -21, while UNDEFINE sits apart at -99; a test
         * of value < 0 therefore flags every failure and UNDEFINE as well.
         */
        int LINK_STATE_UNDEFINE = -99;
        int LINK_STATE_OK = 0;
        int LINK_STATE_FILE_NOT_EXIST = -1;
        int LINK_STATE_FILE_NO_EXIF = -2;
        int LINK_STATE_FILE_READ_ONLY = -3;
        int LINK_STATE_FILE_ERROR = -4;
        int LINK_STATE_FILE_DELETE_FAIL = -5;
        int LINK_STATE_FILE_WR_ERROR = -6;
        int LINK_STATE_STORAGE_NONE = -7;
        int LINK_STATE_STORAGE_ERROR = -8;
        int LINK_STATE_STORAGE_FULL = -9;
        int LINK_STATE_STORAGE_SLOW = -10;
        int LINK_STATE_FW_READ_ERROR = -11;
        int LINK_STATE_FW_WRITE_ERROR = -12;
        int LINK_STATE_FW_STORAGE_ERROR = -13;
        int LINK_STATE_FW_UPGRADE_ERROR = -14;
        int LINK_STATE_NO_MEMORY = -15;
        int LINK_STATE_PARAM_ERROR = -16;
        int LINK_STATE_BATTERY_LOW = -17;
        int LINK_STATE_ILLEGAL_STATE = -18;
        int LINK_STATE_EXECUTE_FAIL = -19;
        int LINK_STATE_UNKNOWN_PROTOCOL = -20;
        int LINK_STATE_ACCESS_REFUSED = -21;
    }

    /**
     * 错误代码
     */
    interface ErrorCode {
        //常规错误码
        int LINK_ERR_OK = 0;
        /**
         * Failure codes start at 10000, spaced by hundreds per group, with UNDEFINE at 9999 just
         * below them; all error codes are zero or positive and all state codes zero or negative,
         * so the two sets share only 0.
         */
        int LINK_ERR_PARAM_ERROR = 10000;
        int LINK_ERR_NO_MEMORY = 10100;
        int LINK_ERR_THREAD = 10200;
        int LINK_ERR_UNDEFINE = 9999;

        //网络相关错误码
        int LINK_ERR_NET_MISS = 10300;
        /**
         * Network codes are consecutive from MISS at 10300 to OTHER at 10304.
         */
        int LINK_ERR_NET_BUSY = 10301;
        int LINK_ERR_NET_CANCEL = 10302;
        int LINK_ERR_NET_TIMEOUT = 10303;
        int LINK_ERR_NET_OTHER = 10304;

        //配置相关错误码
        int LINK_ERR_NOT_INIT = 10500;
        /**
         * The configuration group spans two hundreds: 10500 for not initialised and 10600 to 10602
         * for authorisation.
         */
        int LINK_ERR_AUTH_FAIL = 10600;
        int LINK_ERR_AUTH_NO_PERMIT = 10601; //设备拒绝授权
        int LINK_ERR_AUTH_NO_TIMES = 10602; //未曾尝试进行授权

        //协议相关

        int LINK_ERR_NOT_CONNECT = 10700;
        /**
         * The protocol group likewise spans 10700 for no connection and 10800 to 10805.
         */
        int LINK_ERR_PROTOCOL_INTERNAL_MISS = 10800;
        int LINK_ERR_PROTOCOL_UNKNOWN = 10801;
        int LINK_ERR_PROTOCOL_NOT_ADAPT = 10802;
        int LINK_ERR_PROTOCOL_UNEXPECTED_CALL = 10803;
        int LINK_ERR_PROTOCOL_DEVICE_NOT_ADAPT = 10804;
        int LINK_ERR_PROTOCOL_NO_PERMIT = 10805;

        //解析功能相关错误码
        int LINK_ERR_PARSE_XML = 10400;
        /**
         * Parsing codes, 10400 to 10402, are declared after the protocol ones but fall numerically
         * between the network and configuration groups.
         */
        int LINK_ERR_PARSE_FIELD_MISS = 10401;
        int LINK_ERR_PARSE_ERR_CONTENT = 10402;

        //Menu相关错误码
        int LINK_ERR_CACHE_MENU_MISS = 10900;
        /**
         * Menu codes run 10900 to 10904, the highest values in this interface.
         */
        int LINK_ERR_CACHE_MENU_EXIST = 10901;
        int LINK_ERR_CACHE_FILE_MISS = 10902;
        int LINK_ERR_MENU_UPGRADE = 10903;
        int LINK_ERR_MENU_DISABLED = 10904;

    }

    interface PowerType {
        /**
         * Power types start at 1, so an int left at 0 matches none of them.
         */
        int LINK_POWER_GAN = 1; //增程电池
        int LINK_POWER_LI = 2;  //电池仓电池
        int LINK_POWER_USB = 3; //外接电池
        int LINK_POWER_DC = 4;  //续航模块

    }

}
