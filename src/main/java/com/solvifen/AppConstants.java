/*
 * Collects app-wide constants in one class: audio settings, bitrate values, device identifier
 * strings, two enums backed by int codes, and nested groups of product names, version strings,
 * intent extra keys and broadcast action strings. Because senders and receivers, such as the base
 * activity's broadcast receiver, both refer to these fields, each key or action string has to
 * match on both sides. Each enum maps its int codes both ways through getCode and fromCode. An
 * unknown code falls back to a fixed constant, so fromCode never returns null.
 */
package com.solvifen;

/**
 * 应用常量定义类
 */
public class AppConstants {

    // ========== 音频相关常量 ==========
    /** 音频采样率 48kHz */
    public static final int SAMPLE_RATE = 48000;
    
    /** 音频通道数 双声道 */
    public static final int CHANNEL_COUNT = 2;
    
    /** 码率常量 */
    public static final int BITRATE_8M = 8000_000;
    /**
     * The underscore only separates digits, so each value is the figure in its name times
     * 1,000,000; BITRATE_3_75M reads 3.75 and holds 3,750,000.
     */
    public static final int BITRATE_3_75M = 3750_000;
    public static final int BITRATE_1_25M = 1250_000;
    public static final int BITRATE_16M = 16000_000;
    public static final int BITRATE_9M = 9000_000;
    public static final int BITRATE_3M = 3000_000;
    public static final int BITRATE_32M = 32000_000;
    public static final int BITRATE_15M = 15000_000;
    public static final int BITRATE_10M = 10000_000;
    /**
     * The largest value, 72,000,000, fits easily in an int (maximum 2,147,483,647). Multiplying it
     * by 30 in int arithmetic would still overflow (2,160,000,000), while multiplying by 29 gives
     * 2,088,000,000 and fits.
     */
    public static final int BITRATE_72M = 72000_000;
    public static final int BITRATE_38M = 38000_000;
    public static final int BITRATE_13M = 13000_000;

    // ========== 设备相关常量 ==========
    /** Mic设备名称 */
    public static final String MIC_DEVICE_NAME = "MicDevice";
    
    /** 设备识别码 CF */
    public static final String DEVICE_CODE_CF = "CF";
    
    /** 设备码比较常量 */
    public static final String DEVICE_CODE_ZERO = "00";

    /**
     * 音频格式枚举
     * 
     */
    public enum AudioFormat {
        /**
         * Each constant carries an explicit int code that fromCode maps back; the codes match the
         * declaration order 0, 1, 2.
         */
        TYPE_AAC(0),
        TYPE_MP3(1),
        TYPE_WAV(2);

        /**
         * Set only in the constructor and read through getCode.
         */
        private int code;

        /**
         * Enum constructors are implicitly private; each constant passes its code here.
         */
        AudioFormat(int code) {
            this.code = code;
        }

        /**
         * 根据code获取对应枚举值
         */
        public static AudioFormat fromCode(int code) {
            // The codes are matched explicitly instead of indexing values(), so a code does not
            // depend on the constant's position.
            switch (code) {
                case 0: return TYPE_AAC;
                case 1: return TYPE_MP3;
                case 2: return TYPE_WAV;
                // Any code outside 0..2, such as 7 or -1, falls back to TYPE_AAC, so code 0 and a
                // bad value give the same format.
                default: return TYPE_AAC;
            }
        }

        /**
         * Returns the value that fromCode accepts, so fromCode(f.getCode()) returns f for every
         * constant.
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * 启动模式枚举
     * 
     */
    public enum StartMode {
        /**
         * The codes follow the declaration order: QUICK_START 0, SWITCH_CAMERA 1, NONE 2.
         */
        QUICK_START(0),
        SWITCH_CAMERA(1),
        NONE(2);

        /**
         * Assigned once, by the constructor; getCode returns it.
         */
        int code;

        StartMode(int code) {
            this.code = code;
        }

        /**
         * 根据code获取对应枚举值
         */
        public static StartMode fromCode(int code) {
            // Maps stored ints back to modes through an explicit switch, as AudioFormat.fromCode
            // does.
            switch (code) {
                case 0: return QUICK_START;
                case 1: return SWITCH_CAMERA;
                case 2: return NONE;
                // Unknown codes fall back to NONE rather than the first constant, so a stored 5
                // means no start mode, just as code 2 does.
                default: return NONE;
            }
        }

        /**
         * Its output round-trips through fromCode for every constant.
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * 产品名称常量
     */
    public static class ProductNames {
        /** Alaya产品名称 */
        public static final String PRODUCT_PELDETIA = "Acme PELDETIA";
        
        /** Peldetia Pro产品名称 */
        public static final String PRODUCT_PELDETIA_PRO = "Acme PELDETIA Pro";
        
        /** SMIC产品名称 */
        public static final String PRODUCT_SMIC = "Acme SMIC";
        
        /** SmartMikePlus产品名称 */
        public static final String PRODUCT_SMARTMIKE_PLUS = "SmartMike+";
        
        /** Solo产品名称 */
        public static final String PRODUCT_SOLO = "Acme SOLO";
        
        /** Solo产品名称（别名） */
        public static final String PRODUCT_SOLO_ALT = "Acme SOLO";
        
        /** 小米K歌产品名称 */
        public static final String PRODUCT_XIAOMI_K = "小米K歌";
        
        /** AUDIO_WOW产品名称 */
        public static final String PRODUCT_AUDIOWOW = "AudioWow";
        
        /** SmartMikeSilver产品名称 */
        public static final String PRODUCT_SMARTMIKE_SILVER = "SmartMikeSilver";

    }

    /**
     * 版本名称常量
     */
    public static class VersionNames {
        /** 旧版本 */
        public static final String VERSION_OLD = "0.4.30";
        
        /** 新版本 */
        public static final String VERSION_NEW = "0.4.36";
    }

    /**
     * Intent传递key常量
     */
    public static class IntentKeys {
        /** STR_MIKE_QUICK_START */
        public static final String KEY_STR_MIKE_QUICK_START = "key_str_mike_quick_start";
        
        /** KEY_SN */
        public static final String KEY_SERIAL_NUMBER = "KEY_SN";
        
        /** DEVICE_NAME */
        public static final String KEY_DEVICE_NAME = "device_name";
        
        /** DEVICE_SN */
        public static final String KEY_DEVICE_SN = "device_sn";
        
        /** DEVICE_BATTERY */
        public static final String KEY_DEVICE_BATTERY = "key_device_battery";
        
        /** CONNECT_STATE */
        public static final String KEY_CONNECT_STATE = "connect_state";
        
        /** CONNECT_POS */
        public static final String KEY_CONNECT_POS = "key_connect_pos";
        
        /** AUTH_ENABLE */
        public static final String KEY_AUTH_ENABLE = "key_auth_enable";
        
        /** AUTO_RECORD */
        public static final String KEY_AUTO_RECORD = "auto_record";
        
        /** MIC_INTELLIGENCE_STATUS */
        public static final String KEY_MIC_INTELLIGENCE_STATUS = "key_mic_intelligence_status";
        
        /** MIC_BITRATE */
        public static final String KEY_MIC_BITRATE = "key_mic_bitrate";
        
        /** VIDEO_BITRATE */
        public static final String KEY_VIDEO_BITRATE = "key_video_bitrate";
        
        /** VIDEO_BITRATE_4K */
        public static final String KEY_VIDEO_BITRATE_4K = "key_video_bitrate_4k";

        /** VIDEO_BITRATE_1080P */
        public static final String KEY_VIDEO_BITRATE_1080P = "key_video_bitrate_1080p";

        /** VIDEO_BITRATE_720P */
        public static final String KEY_VIDEO_BITRATE_720P = "key_video_bitrate_720p";

        /** VIDEO_BITRATE_540P */
        public static final String KEY_VIDEO_BITRATE_540P = "key_video_bitrate_540p";

        /** AUDIO_FORMAT */
        public static final String KEY_AUDIO_FORMAT = "key_audio_format";
        
        /** PRE_RECORDING */
        public static final String KEY_PRE_RECORDING = "key_pre_recording";
        
        /** BACKGROUND_SERVICE */
        public static final String KEY_BACKGROUND_SERVICE = "key_background_service";
        
        /** HEAR_AID */
        public static final String KEY_HEAR_AID = "key_hear_aid";
        
        /** STORAGE_LOCATION */
        public static final String KEY_STORAGE_LOCATION = "key_storage_location";
        
        /** DUAL_MODE */
        public static final String KEY_DUAL_MODE = "key_dual_mode";
        
        /** BASIC */
        public static final String KEY_BASIC = "key_basic";
        
        /** URL */
        public static final String KEY_URL = "key_url";

        /** KEY_OBJ */
        public static final String KEY_OBJ = "key_obj";

        /** SWITCH_CAMERA */
        public static final String KEY_SWITCH_CAMERA = "key_switch_camera";

        /** KEY_STR_MIKE_CLICK */
        public static final String KEY_STR_MIKE_CLICK = "key_str_mike_click";

        /** KEY_STR_MIKE_DOUBLE_CLICK */
        public static final String KEY_STR_MIKE_DOUBLE_CLICK = "key_str_mike_double_click";
    }

    /**
     * 广播Action常量
     */
    public static class ActionNames {
        /** 蓝牙录音命令Action */
        public static final String ACTION_COMMAND_BULET = "action_command_bulet_peldetia";
        
        /** 后台录音Action */
        public static final String ACTION_COMMAND_BULET_BACKGROUND = "action_command_bulet_background";
        
        /** 设备信息修改Action */
        public static final String ACTION_MODIFY_DEVICE = "action_modify_device_peldetia";
        
        /** 设备区域不匹配Action */
        public static final String ACTION_DEVICE_AREA_NOT_MATCHED = "action_device_area_not_matched";
        
        /** 设备SN号获取Action */
        public static final String ACTION_DEVICE_SN_GET = "action_device_sn_get";
        
        /** 按下Home键Action */
        public static final String ACTION_PRESS_HOME = "action_press_home_peldetia";
        
        /** 音量修改Action */
        public static final String ACTION_VOLUME_MODIFY = "action_volume_modify_peldetia";
        
        /** 电池信息修改Action */
        public static final String ACTION_BATTERY_MODIFY = "action_battery_modify_peldetia";
        
        /** 电池低电量Action */
        public static final String ACTION_BATTERY_LOW = "action_battery_low";


        /**
         * Intent action matching is case-sensitive, so senders must use this constant, whose
         * letters are all upper case. The base activity maps it to onLackStorage.
         */
        public static final String ACTION_USABLE_SPACE = "ACTION_USABLE_SPACE_PELDETIA";

    }
}
