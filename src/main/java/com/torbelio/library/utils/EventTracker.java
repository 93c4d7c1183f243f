/*
 * Sends named app analytics events to whichever of two back ends init selected, through static
 * methods that each branch on the shared platform field. Under PLATFORM_UMENG, events go through
 * d_2 calls, with parameters passed as a single string or as a map. Any other platform value logs
 * through the stored FirebaseAnalytics instance, with parameters in a Bundle. init must run first:
 * until it does, platform is null, so every method takes the Firebase branch, and because firebase
 * is also null nothing is logged. Several methods read the current settings from PreferenceUtils
 * or ParamterUtils at call time instead of taking them as arguments.
 */
package com.torbelio.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import b.g.a.d_2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.mike.R;
import com.torbelio.voice.config.RecordMode;
import com.torbelio.voice.recording.PreferenceUtils;
import com.solvifen.media.util.VideoSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 统计打点
 */

public class EventTracker {

    /**
     * Set by init and read by every tracking method. Any value other than PLATFORM_UMENG,
     * including null before init has run, sends the call down the Firebase branch.
     */
    private static Platform platform;

    /**
     * 平台
     */
    public enum Platform {
        /**
         * Makes each tracking method call d_2 instead of Firebase.
         */
        PLATFORM_UMENG,
        /**
         * Makes each tracking method log through the stored FirebaseAnalytics instance. A null
         * platform is routed the same way.
         */
        PLATFORM_FIREBASE
    }

    /**
     * Set only when init is given the Firebase platform, and null otherwise. Each Firebase branch
     * checks it, and the event is dropped while it is null.
     */
    private static FirebaseAnalytics firebase;

    /**
     * 打开评分
     */
    public static void trackSettingsScore(Context context) {
        // Events without parameters follow this shape: the d_2 branch passes only the event name,
        // and the Firebase branch passes a null Bundle.
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "settings_score");
        } else {
            if (firebase != null) firebase.logEvent("settings_score", null);
        }
    }

    /**
     * 打开wifi配置
     */
    public static void trackSettingsWifi(Context context) {
        // Same parameterless pattern as trackSettingsScore, under a different event name.
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "settings_wifi");
        } else {
            if (firebase != null) firebase.logEvent("settings_wifi", null);
        }
    }

    /**
     * 初始化
     */
    public static void init(Context context, Platform platform) {
        // Tests the argument rather than the field, which at this point still holds the previous
        // platform.
        if (platform == Platform.PLATFORM_UMENG) {
            b.g.b.b_2.a(context, 1, "");
            d_2.a(d_2.b_2.LEGACY_MANUAL);
            b.g.b.b_2.d(true);
        } else {
            // Keeps the app's analytics instance, so the Firebase branches need no Context to log.
            firebase = FirebaseAnalytics.getInstance(context);
        }
        // Assigned after setup. Calling init again with the other platform switches branches but
        // leaves firebase as it was after any earlier Firebase init.
        EventTracker.platform = platform;
    }

    /**
     * 录音结束参数
     */
    public static void trackRecordEnd(Context context, boolean isGeek, boolean hasMike, Map paramters) {
        // The d_2 branch splits the parameters into several maps and sends one event per non-empty
        // map, all under the same event name. The Firebase branch instead puts every parameter
        // into a single Bundle.
        if (platform == Platform.PLATFORM_UMENG) {
            Map group1 = new HashMap<>();
            Map group2 = new HashMap<>();
            Map group3 = new HashMap<>();
            Map group4 = new HashMap<>();
            // 参数按每组最多6个分批上报
            Iterator iter = paramters.keySet().iterator();
            // Keys are taken in the map's own iteration order, so which key lands in which group
            // depends on that order.
            while (iter.hasNext()) {
                Object key = iter.next();
                // size() <= 5 accepts a key while the group holds between 0 and 5 entries, so each
                // of the first three groups fills to six before the next one is used.
                if (group1.size() <= 5) {
                    group1.put(key, paramters.get(key));
                    continue;
                }
                if (group2.size() <= 5) {
                    group2.put(key, paramters.get(key));
                    continue;
                }
                if (group3.size() <= 5) {
                    group3.put(key, paramters.get(key));
                    continue;
                }
                // Every key after the eighteenth lands here with no cap. For example, 20
                // parameters come out as groups of 6, 6, 6 and 2.
                group4.put(key, paramters.get(key));
            }
            // isGeek with hasMike gives the video_mike_end name, and isGeek without it gives
            // video_no_mike_end. Non-geek calls use audio_end whatever hasMike is.
            if (isGeek) {
                if (hasMike) {
                    // Empty groups are skipped, so an empty paramters map sends no event at all on
                    // this branch.
                    if (group1.size() > 0) d_2.b(context, "event_record_video_mike_end", group1);
                    if (group2.size() > 0)
                        d_2.b(context, "event_record_video_mike_end", group2);
                    if (group3.size() > 0)
                        d_2.b(context, "event_record_video_mike_end", group3);
                    if (group4.size() > 0)
                        d_2.b(context, "event_record_video_mike_end", group4);
                } else {
                    if (group1.size() > 0)
                        d_2.b(context, "event_record_video_no_mike_end", group1);
                    if (group2.size() > 0)
                        d_2.b(context, "event_record_video_no_mike_end", group2);
                    if (group3.size() > 0)
                        d_2.b(context, "event_record_video_no_mike_end", group3);
                    if (group4.size() > 0)
                        d_2.b(context, "event_record_video_no_mike_end", group4);
                }
            } else {
                if (group1.size() > 0) d_2.b(context, "event_record_audio_end", group1);
                if (group2.size() > 0) d_2.b(context, "event_record_audio_end", group2);
                if (group3.size() > 0) d_2.b(context, "event_record_audio_end", group3);
                if (group4.size() > 0) d_2.b(context, "event_record_audio_end", group4);
            }
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                Iterator iter = paramters.keySet().iterator();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    // Both key and value go through toString, so paramters must hold no null keys
                    // or values. Numbers arrive as text; for example, 48000 becomes "48000".
                    bundle.putString(key.toString(), paramters.get(key).toString());
                }
                // Unlike the d_2 branch, this branch logs the event even when paramters is empty,
                // sending an empty Bundle.
                if (isGeek) {
                    if (hasMike) {
                        firebase.logEvent("event_record_video_mike_end", bundle);
                    } else {
                        firebase.logEvent("event_record_video_no_mike_end", bundle);
                    }
                } else {
                    firebase.logEvent("event_record_audio_end", bundle);
                }
            }
        }
    }

    /**
     * 打开极客通话模式按钮(Mike)
     */
    public static void trackGeekMikeOpen(Context context, boolean open) {
        if (platform == Platform.PLATFORM_UMENG) {
            // Toggles send "open" or "close" as one value. The Firebase branch stores the same
            // text under the "value" key, so both back ends see the same label.
            d_2.a(context, "record_geek_mike_open", open ? "open" : "close");
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", open ? "open" : "close");
                firebase.logEvent("record_geek_mike_open", bundle);
            }
        }
    }

    /**
     * 打开极客通话模式按钮(Phone)
     */
    public static void trackGeekPhoneOpen(Context context, boolean open) {
        // Same open/close pattern as trackGeekMikeOpen, with its own event name.
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.a(context, "record_geek_phone_open", open ? "open" : "close");
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", open ? "open" : "close");
                firebase.logEvent("record_geek_phone_open", bundle);
            }
        }
    }

    /**
     * 设置极客模式按钮
     */
    public static void trackGeekModeSetting(Context context, boolean open) {
        // The same event name is also sent by trackSettingsGeekMode, which carries no value.
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.a(context, "settings_geek_mode", open ? "open" : "close");
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", open ? "open" : "close");
                firebase.logEvent("settings_geek_mode", bundle);
            }
        }
    }

    /**
     * 设置界面，mic切换
     */
    public static void trackSettingsMicOpen(Context context, boolean open) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.a(context, "settings_mic_open", open ? "open" : "close");
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", open ? "open" : "close");
                firebase.logEvent("settings_mic_open", bundle);
            }
        }
    }

    /**
     * 录音界面，前后置摄像头按钮
     */
    public static void trackCameraFacing(Context context, boolean back) {
        // back true sends "Back" and false sends "Front".
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.a(context, "record_camera_facing", back ? "Back" : "Front");
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", back ? "Back" : "Front");
                firebase.logEvent("record_camera_facing", bundle);
            }
        }
    }

    /**
     * 普通录音界面，打开通话模式
     */
    public static void trackPhoneOpen(Context context, boolean open) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.a(context, "record_phone_open", open ? "open" : "close");
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", open ? "open" : "close");
                firebase.logEvent("record_phone_open", bundle);
            }
        }
    }

    /**
     * 试听界面，文件分享
     */
    public static void trackFileShare(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "file_share");
        } else {
            // Parameterless event: a null Bundle on the Firebase branch.
            if (firebase != null) firebase.logEvent("file_share", null);
        }
    }

    /**
     * 设置界面，极客模式
     */
    public static void trackSettingsGeekMode(Context context) {
        // Shares its event name with trackGeekModeSetting but sends no open/close value.
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "settings_geek_mode");
        } else {
            if (firebase != null) firebase.logEvent("settings_geek_mode", null);
        }
    }

    /**
     * 提词器选择场景
     */
    public static void trackTeleSelect(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "event_tele_select");
        } else {
            if (firebase != null) firebase.logEvent("event_tele_select", null);
        }
    }

    /**
     * 提词器设置
     */
    public static void trackTeleSet(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "event_tele_set");
        } else {
            if (firebase != null) firebase.logEvent("event_tele_set", null);
        }
    }

    /**
     * 打开提词器Icon
     */
    public static void trackTeleIconOpen(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "event_tele_icon_open");
        } else {
            if (firebase != null) firebase.logEvent("event_tele_icon_open", null);
        }
    }

    /**
     * 提词器播放
     */
    public static void trackTelePlay(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "event_tele_play");
        } else {
            if (firebase != null) firebase.logEvent("event_tele_play", null);
        }
    }

    /**
     * 提词器演讲视频播放
     */
    public static void trackTeleVideoPlay(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "event_tele_video_play");
        } else {
            if (firebase != null) firebase.logEvent("event_tele_video_play", null);
        }
    }

    /**
     * 录音界面，美颜等级
     */
    public static void trackBeautyLevel(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            // The current level is fetched at call time and turned into text by concatenation; for
            // example, level 3 becomes "3".
            d_2.a(context, "record_beauty_level", "" + ParamterUtils.getBeautifyLevel());
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", "" + ParamterUtils.getBeautifyLevel());
                firebase.logEvent("record_beauty_level", bundle);
            }
        }
    }

    /**
     * 录音界面，网格按钮
     */
    public static void trackGridOpen(Context context) {
        // Reads the saved grid preference, which defaults to false when it was never stored, so
        // the event reports the saved state rather than a value from the caller.
        boolean open = PreferenceUtils.getDefaultBoolean("key_grid_open", false);
        if (platform == Platform.PLATFORM_UMENG) {
            // The value sent is "open" when the flag is true and the literal "clone" otherwise, on
            // both branches.
            d_2.a(context, "record_grid_open", open ? "open" : "clone");
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", open ? "open" : "clone");
                firebase.logEvent("record_grid_open", bundle);
            }
        }
    }

    /**
     * 录音参数
     */
    public static void trackVideoParams(Context context) {
        // Both settings are stored as integer codes and mapped back to enum values. When nothing
        // is stored, the defaults are 16:9 and 720P.
        VideoSettings.FrameRatio frameRatio = VideoSettings.FrameRatio.fromCode(
                PreferenceUtils.getDefaultInt("frame_size", VideoSettings.FrameRatio.FRAME_16_9.getCode()));
        VideoSettings.VideoResolution videoResolution = VideoSettings.VideoResolution.fromCode(
                PreferenceUtils.getDefaultInt("key_resolution", VideoSettings.VideoResolution.RESOLUTION_720P.getCode()));
        if (platform == Platform.PLATFORM_UMENG) {
            // Builds one text value; for example, a 4:3 frame at 1080P gives "aspect_ratio：4:3
            // resolution：1080P". A setting that matches no case adds nothing to the text.
            String param = "";
            switch (frameRatio) {
                case FRAME_1_1:
                    param += "aspect_ratio：1:1";
                    break;
                case FRAME_4_3:
                    param += "aspect_ratio：4:3";
                    break;
                case FRAME_16_9:
                    param += "aspect_ratio：16:9";
                    break;
            }
            switch (videoResolution) {
                case RESOLUTION_4K:
                    param += " resolution：4K";
                    break;
                case RESOLUTION_1080P:
                    param += " resolution：1080P";
                    break;
                case RESOLUTION_720P:
                    param += " resolution：720P";
                    break;
                case RESOLUTION_540P:
                    param += " resolution：540P";
                    break;
            }
            d_2.a(context, "record_video_params", param);
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                // Here the two settings go under separate Bundle keys instead of one string, and a
                // setting that matches no case leaves its key out.
                switch (frameRatio) {
                    case FRAME_1_1:
                        bundle.putString("aspect_ratio", "1:1");
                        break;
                    case FRAME_4_3:
                        bundle.putString("aspect_ratio", "4:3");
                        break;
                    case FRAME_16_9:
                        bundle.putString("aspect_ratio", "16:9");
                        break;
                }
                switch (videoResolution) {
                    case RESOLUTION_4K:
                        bundle.putString("resolution", "4K");
                        break;
                    case RESOLUTION_1080P:
                        bundle.putString("resolution", "1080P");
                        break;
                    case RESOLUTION_720P:
                        bundle.putString("resolution", "720P");
                        break;
                    case RESOLUTION_540P:
                        bundle.putString("resolution", "540P");
                        break;
                }
                firebase.logEvent("record_video_params", bundle);
            }
        }
    }

    /**
     * 录音界面，调整美颜等级
     */
    public static void trackAdjustBeautyLevel(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            // Sends the same level value as trackBeautyLevel, under a different event name.
            d_2.a(context, "event_record_adjust_beauty_level", "" + ParamterUtils.getBeautifyLevel());
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", "" + ParamterUtils.getBeautifyLevel());
                firebase.logEvent("event_record_adjust_beauty_level", bundle);
            }
        }
    }

    /**
     * 设置界面，音频参数重置
     */
    public static void trackAudioParamsReset(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "audio_paramters_reset");
        } else {
            // Parameterless event: only the name is sent.
            if (firebase != null) firebase.logEvent("audio_paramters_reset", null);
        }
    }

    /**
     * 设置界面，开始升级
     */
    public static void trackStartUpgrade(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "settings_start_upgrade");
        } else {
            if (firebase != null) firebase.logEvent("settings_start_upgrade", null);
        }
    }

    /**
     * 提词器暂停
     */
    public static void trackTeleStop(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "event_tele_stop");
        } else {
            if (firebase != null) firebase.logEvent("event_tele_stop", null);
        }
    }

    /**
     * 设置界面，升级成功
     */
    public static void trackUpgradeSuccess(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "settings_upgrade_success");
        } else {
            if (firebase != null) firebase.logEvent("settings_upgrade_success", null);
        }
    }

    /**
     * 设置界面，用户协议
     */
    public static void trackAgreement(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "settings_agreement");
        } else {
            if (firebase != null) firebase.logEvent("settings_agreement", null);
        }
    }

    /**
     * 设置界面，反馈提交
     */
    public static void trackFeedbackSubmit(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "settings_feedback_submit");
        } else {
            if (firebase != null) firebase.logEvent("settings_feedback_submit", null);
        }
    }

    /**
     * 设置界面，打开反馈界面
     */
    public static void trackFeedback(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "settings_feedback");
        } else {
            if (firebase != null) firebase.logEvent("settings_feedback", null);
        }
    }

    /**
     * 录制模式参数
     */
    public static void trackRecordMode(Context context, RecordMode recordMode, String startTime, String duration) {
        if (platform == Platform.PLATFORM_UMENG) {
            // Start time and duration are passed through as given. On this branch they are joined
            // into one "startTime：… duration：…" string.
            String param = "startTime：" + startTime + " duration：" + duration;
            // A mode other than VLOG, INTERVIEW or RECORD sends nothing, and a null recordMode
            // throws NullPointerException at the switch.
            switch (recordMode) {
                case VLOG:
                    d_2.a(context, "record_vlog_mode", param);
                    break;
                case INTERVIEW:
                    d_2.a(context, "record_interview_mode", param);
                    break;
                case RECORD:
                    d_2.a(context, "record_audio_mode", param);
                    break;
            }
        } else {
            if (firebase != null) {
                // The Bundle is filled before the mode is checked, so a mode that matches no case
                // builds it and then logs nothing.
                Bundle bundle = new Bundle();
                bundle.putString("startTime", startTime);
                bundle.putString("duration", duration);
                switch (recordMode) {
                    case VLOG:
                        firebase.logEvent("record_vlog_mode", bundle);
                        break;
                    case INTERVIEW:
                        firebase.logEvent("record_interview_mode", bundle);
                        break;
                    case RECORD:
                        firebase.logEvent("record_audio_mode", bundle);
                        break;
                }
            }
        }
    }

    /**
     * 关闭提词器
     */
    public static void trackTeleClose(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "event_tele_close");
        } else {
            if (firebase != null) firebase.logEvent("event_tele_close", null);
        }
    }

    /**
     * 关闭提词器设置
     */
    public static void trackTeleSetClose(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "event_tele_set_close");
        } else {
            if (firebase != null) firebase.logEvent("event_tele_set_close", null);
        }
    }

    /**
     * 关闭提词器icon
     */
    public static void trackTeleIconClose(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "event_tele_icon_close");
        } else {
            if (firebase != null) firebase.logEvent("event_tele_icon_close", null);
        }
    }

    /**
     * 创建提词器
     */
    public static void trackTeleCreate(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "event_tele_create");
        } else {
            if (firebase != null) firebase.logEvent("event_tele_create", null);
        }
    }

    /**
     * 删除文件
     */
    public static void trackFileDelete(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "file_delete");
        } else {
            if (firebase != null) firebase.logEvent("file_delete", null);
        }
    }

    /**
     * 重命名文件
     */
    public static void trackFileRename(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "file_rename");
        } else {
            if (firebase != null) firebase.logEvent("file_rename", null);
        }
    }

    /**
     * 极客录音参数
     */
    public static void trackGeekRecord(Context context, boolean video, String startTime, String duration) {
        if (platform == Platform.PLATFORM_UMENG) {
            // video picks record_geek_video and otherwise record_geek_audio. Both carry the same
            // start-time and duration text.
            String param = "startTime：" + startTime + " duration：" + duration;
            if (video) {
                d_2.a(context, "record_geek_video", param);
            } else {
                d_2.a(context, "record_geek_audio", param);
            }
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("startTime", startTime);
                bundle.putString("duration", duration);
                if (video) {
                    firebase.logEvent("record_geek_video", bundle);
                } else {
                    firebase.logEvent("record_geek_audio", bundle);
                }
            }
        }
    }

    /**
     * 录音开始事件参数
     */
    public static void trackRecordEvent(Context context, boolean isGeek, boolean hasMike, Map paramters) {
        // Same batching as trackRecordEnd, with a fifth group: four groups of up to six entries,
        // then everything else.
        if (platform == Platform.PLATFORM_UMENG) {
            Map group1 = new HashMap<>();
            Map group2 = new HashMap<>();
            Map group3 = new HashMap<>();
            Map group4 = new HashMap<>();
            Map group5 = new HashMap<>();
            // 参数按每组最多6个分批上报
            Iterator iter = paramters.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                if (group1.size() <= 5) {
                    group1.put(key, paramters.get(key));
                    continue;
                }
                if (group2.size() <= 5) {
                    group2.put(key, paramters.get(key));
                    continue;
                }
                if (group3.size() <= 5) {
                    group3.put(key, paramters.get(key));
                    continue;
                }
                if (group4.size() <= 5) {
                    group4.put(key, paramters.get(key));
                    continue;
                }
                // Keys past the twenty-fourth collect here. For example, 26 parameters give groups
                // of 6, 6, 6, 6 and 2.
                group5.put(key, paramters.get(key));
            }
            // Names follow the same rule as trackRecordEnd without the _end suffix, and empty
            // groups are skipped again.
            if (isGeek) {
                if (hasMike) {
                    if (group1.size() > 0) d_2.b(context, "event_record_video_mike", group1);
                    if (group2.size() > 0) d_2.b(context, "event_record_video_mike", group2);
                    if (group3.size() > 0) d_2.b(context, "event_record_video_mike", group3);
                    if (group4.size() > 0) d_2.b(context, "event_record_video_mike", group4);
                    if (group5.size() > 0) d_2.b(context, "event_record_video_mike", group5);
                } else {
                    if (group1.size() > 0)
                        d_2.b(context, "event_record_video_no_mike", group1);
                    if (group2.size() > 0)
                        d_2.b(context, "event_record_video_no_mike", group2);
                    if (group3.size() > 0)
                        d_2.b(context, "event_record_video_no_mike", group3);
                    if (group4.size() > 0)
                        d_2.b(context, "event_record_video_no_mike", group4);
                    if (group5.size() > 0)
                        d_2.b(context, "event_record_video_no_mike", group5);
                }
            } else {
                if (group1.size() > 0) d_2.b(context, "event_record_audio", group1);
                if (group2.size() > 0) d_2.b(context, "event_record_audio", group2);
                if (group3.size() > 0) d_2.b(context, "event_record_audio", group3);
                if (group4.size() > 0) d_2.b(context, "event_record_audio", group4);
                if (group5.size() > 0) d_2.b(context, "event_record_audio", group5);
            }
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                Iterator iter = paramters.keySet().iterator();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    // Same toString requirement as trackRecordEnd: no null keys or values. The
                    // event is logged even when the map is empty.
                    bundle.putString(key.toString(), paramters.get(key).toString());
                }
                if (isGeek) {
                    if (hasMike) {
                        firebase.logEvent("event_record_video_mike", bundle);
                    } else {
                        firebase.logEvent("event_record_video_no_mike", bundle);
                    }
                } else {
                    firebase.logEvent("event_record_audio", bundle);
                }
            }
        }
    }

    /**
     * 极客模式下是否使用增益
     */
    public static void trackGainValue(Context context, boolean isGeek, int value) {
        // Non-geek calls return without logging anything on either platform. For geek calls, the
        // gain value is sent as text; for example, 12 becomes "12".
        if (isGeek) {
            if (platform == Platform.PLATFORM_UMENG) {
                d_2.a(context, "record_gain_value", "" + value);
            } else {
                if (firebase != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("value", "" + value);
                    firebase.logEvent("record_gain_value", bundle);
                }
            }
        }
    }

    /**
     * 极客录音界面，打开极客麦克风按钮
     */
    public static void trackGeekMicOpen(Context context, boolean open) {
        // Same open/close pattern as the other geek toggles.
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.a(context, "record_geek_mic_open", open ? "open" : "close");
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", open ? "open" : "close");
                firebase.logEvent("record_geek_mic_open", bundle);
            }
        }
    }

    /**
     * 设置界面，升级失败
     */
    public static void trackUpgradeFail(Context context, String value) {
        if (platform == Platform.PLATFORM_UMENG) {
            // The failure text is sent unchanged as the single value.
            d_2.a(context, "settings_upgrade_fail", value);
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", value);
                firebase.logEvent("settings_upgrade_fail", bundle);
            }
        }
    }

    /**
     * 提词器选择场景退出
     */
    public static void trackTeleSelectClose(Context context) {
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "event_tele_select_close");
        } else {
            if (firebase != null) firebase.logEvent("event_tele_select_close", null);
        }
    }

    /**
     * 普通模式，配置参数
     */
    public static void trackValue(Context context, String key, Object value) {
        // Normal mode passes both flags as false, so the geek filter in trackSetting never drops
        // these calls.
        trackSetting(context, false, false, key, value);
    }

    /**
     * 极客模式，配置参数
     */
    public static void trackSetting(Context context, boolean isGeek, boolean hasMike, String key, Object value) {
        // Only a geek call without a mike is dropped. Non-geek calls go through whatever hasMike
        // is.
        if (isGeek && !hasMike) {
            return;
        }
        // string holds a readable label for a single value, and param holds several named values.
        // At most one of them gets filled, and which one decides how the event is sent below.
        String string = null;
        Map<String, Object> param = new HashMap<>();
        // Switching on a String requires key to be non-null. A key that matches no case leaves
        // both string and param empty, so the raw value is sent.
        switch (key) {
            case "event_record_switch_lens": {
                // value is compared with equals against the CameraFacing constants. Anything else
                // leaves string null, and the value's own text is sent instead.
                if (CameraFacing.BACK_NORMAL.equals(value)) {
                    string = "Back";
                } else if (CameraFacing.FRONT.equals(value)) {
                    string = "Front";
                } else if (CameraFacing.BACK_WIDE.equals(value)) {
                    string = "Wide-Angle";
                } else if (CameraFacing.BACK_TELE.equals(value)) {
                    string = "Telephoto";
                }
            }
            break;
            case "event_record_switch_filter": {
                // The cast requires value to be a boxed Integer for this key. A number with no
                // case, such as 7, leaves string null and is sent as "7".
                int number = (int) value;
                switch (number) {
                    case 0:
                        string = "Original";
                        break;
                    case 1:
                        string = "Berlin";
                        break;
                    case 2:
                        string = "Shinjuku";
                        break;
                    case 3:
                        string = "Honolulu";
                        break;
                    case 4:
                        string = "Florida";
                        break;
                    case 5:
                        string = "Seattle";
                        break;
                }
            }
            break;
            case "event_record_adjust_denoise_value": {
                // Labels come from the app's string resources, so their text follows the device
                // locale. value must again be an Integer.
                int number = (int) value;
                switch (number) {
                    case 0:
                        string = context.getResources().getString(R.string.str_ans_close);
                        break;
                    case 1:
                        string = context.getResources().getString(R.string.str_ans_low);
                        break;
                    case 2:
                        string = context.getResources().getString(R.string.str_ans_middle);
                        break;
                    case 3:
                        string = context.getResources().getString(R.string.str_ans_high);
                        break;
                }
            }
            break;
            case "event_record_model_tws": {
                // Ignores value and reports five stored on/off preferences. Each defaults to false
                // and is sent as "open" or "close".
                param.put("smartmike_0", PreferenceUtils.getDefaultBoolean("key_mike_open", false) ? "open" : "close");
                param.put("smartmike_1", PreferenceUtils.getDefaultBoolean("key_second_mike_open", false) ? "open" : "close");
                param.put("external_mic_0", PreferenceUtils.getDefaultBoolean("key_headset_open", false) ? "open" : "close");
                param.put("external_mic_1", PreferenceUtils.getDefaultBoolean("key_second_headset_open", false) ? "open" : "close");
                param.put("phone_mic", PreferenceUtils.getDefaultBoolean("key_phone_open", false) ? "open" : "close");
            }
            break;
            case "event_record_model_single": {
                // Single-device variant that reports three of those flags.
                param.put("smartmike", PreferenceUtils.getDefaultBoolean("key_mike_open", false) ? "open" : "close");
                param.put("external_mic", PreferenceUtils.getDefaultBoolean("key_headset_open", false) ? "open" : "close");
                param.put("phone_mic", PreferenceUtils.getDefaultBoolean("key_phone_open", false) ? "open" : "close");
            }
            break;
        }
        if (platform == Platform.PLATFORM_UMENG) {
            // An empty param means a single value: the label if one was found, otherwise value
            // turned into text by concatenation, so a null value is sent as "null".
            if (param.size() == 0) {
                d_2.a(context, key, string == null ? "" + value : string);
            } else {
                // The whole param map goes out as one d_2 call, since it holds at most five
                // entries.
                d_2.b(context, key, param);
            }
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                if (param.size() == 0) {
                    bundle.putString("value", string == null ? "" + value : string);
                } else {
                    // Each entry of param becomes its own Bundle string, so the Firebase event
                    // carries the same keys as the d_2 map.
                    Iterator iter = param.keySet().iterator();
                    while (iter.hasNext()) {
                        Object key1 = iter.next();
                        bundle.putString(key1.toString(), param.get(key1).toString());
                    }
                }
                // The incoming key itself serves as the event name on both branches.
                firebase.logEvent(key, bundle);
            }
        }
    }

    /**
     * 事件(Event)，不带参数
     */
    public static void trackEvent(Context context, String key) {
        // Both flags are false, so the filter in trackEventFiltered never drops these calls.
        trackEventFiltered(context, false, false, key);
    }

    /**
     * 极客模式事件(Event)，不带参数
     */
    public static void trackEventFiltered(Context context, boolean isGeek, boolean hasMike, String key) {
        // Same filter as trackSetting: a geek call without a mike sends nothing.
        if (isGeek && !hasMike) {
            return;
        }
        if (platform == Platform.PLATFORM_UMENG) {
            // key is sent as the event name with no parameters.
            d_2.b(context, key);
        } else {
            if (firebase != null) firebase.logEvent(key, null);
        }
    }

    /**
     * 录音界面，前后置摄像头按钮
     */
    public static void trackSwitchCamera(Context context, boolean back) {
        // Same Back/Front mapping as trackCameraFacing, under its own event name.
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.a(context, "record_switch_camera", back ? "Back" : "Front");
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", back ? "Back" : "Front");
                firebase.logEvent("record_switch_camera", bundle);
            }
        }
    }

    /**
     * 极客录音界面，降噪
     */
    public static void trackNoiseSuppression(Context context, boolean isGeek, int noise) {
        if (isGeek) {
            // Levels outside 0 to 3 are ignored, and non-geek calls send nothing. For example,
            // noise 2 selects "medium" from the array by index.
            if (noise >= 0 && noise < 4) {
                String[] da = new String[]{"off", "economy", "medium", "high"};
                if (platform == Platform.PLATFORM_UMENG) {
                    d_2.a(context, "record_ns_value", da[noise]);
                } else {
                    if (firebase != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("value", da[noise]);
                        firebase.logEvent("record_ns_value", bundle);
                    }
                }
            }
        }
    }

    /**
     * 录音界面，滤镜切换
     */
    public static void trackFilterSwitch(Context context, int filter) {
        // Filters 0 to 5 map by index to these names, the same list used by the
        // event_record_switch_filter case in trackSetting; for example, 1 gives "Berlin". Any
        // other number is ignored.
        if (filter >= 0 && filter <= 5) {
            String[] da = new String[]{"Original", "Berlin", "Shinjuku", "Honolulu", "Florida", "Seattle"};
            if (platform == Platform.PLATFORM_UMENG) {
                d_2.a(context, "record_filter_switch", da[filter]);
            } else {
                if (firebase != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("value", da[filter]);
                    firebase.logEvent("record_filter_switch", bundle);
                }
            }
        }
    }

    /**
     * 录音界面，模式切换
     */
    public static void trackModeSwitch(Context context, boolean isGeek, RecordMode mode) {
        // These defaults apply to non-geek calls. isGeek changes the event name and narrows which
        // modes get their own label.
        String eventName = "reocrd_mode_switch";
        String place = "audio";
        if (isGeek) {
            eventName = "record_geek_mode_switch";
            // In geek mode INTERVIEW has no case, so it reports "unknown". A null mode throws at
            // either switch.
            switch (mode) {
                case VLOG:
                    place = "video";
                    break;
                case RECORD:
                    place = "audio";
                    break;
                default:
                    place = "unknown";
                    break;
            }
        } else {
            switch (mode) {
                case VLOG:
                    place = "vlog";
                    break;
                case INTERVIEW:
                    place = "interview";
                    break;
                case RECORD:
                    place = "audio";
                    break;
                default:
                    place = "unknown";
                    break;
            }
        }
        // The chosen label is the single value on both branches.
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.a(context, eventName, place);
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                bundle.putString("value", place);
                firebase.logEvent(eventName, bundle);
            }
        }
    }

    /**
     * 设置界面，检测升级
     */
    public static void trackCheckUpgrade(Context context) {
        // Parameterless event: only the name is sent.
        if (platform == Platform.PLATFORM_UMENG) {
            d_2.b(context, "settings_check_upgrade");
        } else {
            if (firebase != null) firebase.logEvent("settings_check_upgrade", null);
        }
    }

    /**
     * 视频横竖屏模式参数
     */
    public static void trackVideoMode(Context context, int orientation, boolean isRecord) {
        if (platform == Platform.PLATFORM_UMENG) {
            // Only ORIENTATION_LANDSCAPE counts as landscape; every other orientation value
            // reports the portrait event. The d_2 branch goes through sendEvent, which checks the
            // platform again and, because the value is never empty here, sends it as a parameter.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sendEvent(context, "event_video_landscape_mode", isRecord ? "Record" : "Play");
            } else {
                sendEvent(context, "event_video_portrait_mode", isRecord ? "Record" : "Play");
            }
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // isRecord true reports "Record" and false reports "Play", under the "value"
                    // key.
                    bundle.putString("value", isRecord ? "Record" : "Play");
                    firebase.logEvent("event_video_landscape_mode", bundle);
                } else {
                    bundle.putString("value", isRecord ? "Record" : "Play");
                    firebase.logEvent("event_video_portrait_mode", bundle);
                }
            }
        }
    }

    /**
     * General helper. A null or empty value sends the event without parameters; otherwise the
     * value goes as the single parameter, which on Firebase is stored under "value".
     */
    public static void sendEvent(Context context, String eventName, String value) {
        if (platform == Platform.PLATFORM_UMENG) {
            if (TextUtils.isEmpty(value))
                d_2.b(context, eventName);
            else
                d_2.a(context, eventName, value);
        } else {
            if (firebase != null) {
                // The Bundle stays null for an empty value, which matches the parameterless form
                // the other methods use.
                Bundle bundle = null;
                if (!TextUtils.isEmpty(value)) {
                    bundle = new Bundle();
                    bundle.putString("value", value);
                }
                firebase.logEvent(eventName, bundle);
            }
        }
    }

    /**
     * 提词器自动播放结束参数
     */
    public static void trackTelePlayAutoEnd(Context context, int textSize, String textColor, int playSpeed, int backTransparency, int x, int y, int w, int h, boolean isHorizontal) {
        // isHorizontal picks "landscape", otherwise "portrait".
        String dire = isHorizontal ? "landscape" : "portrait";
        if (platform == Platform.PLATFORM_UMENG) {
            // This branch flattens every setting into one text value. For example, size 30 at x 0
            // and y 100 gives "text_size: 30; … tele_xy: 0, 100; …".
            d_2.a(context, "event_tele_play_autoend", "text_size: " + textSize + "; text_color: " + textColor + "; play_speed: " + playSpeed + "; back_transparency: " + backTransparency + "; tele_xy: " + x + ", " + y + "; tele_wh: " + w + ", " + h + "; tele_direction: " + dire);
        } else {
            if (firebase != null) {
                Bundle bundle = new Bundle();
                // Firebase keeps the numbers as ints and splits position and size into four
                // separate keys instead of the two text pairs above.
                bundle.putInt("text_size", textSize);
                bundle.putString("text_color", textColor);
                bundle.putInt("play_speed", playSpeed);
                bundle.putInt("back_transparency", backTransparency);
                bundle.putInt("tele_x", x);
                bundle.putInt("tele_y", y);
                bundle.putInt("tele_w", w);
                bundle.putInt("tele_h", h);
                bundle.putString("tele_direction", dire);
                firebase.logEvent("event_tele_play_autoend", bundle);
            }
        }
    }
}
