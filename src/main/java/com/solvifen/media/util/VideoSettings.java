/*
 * Keeps the recorder's settings as static state: the current frame ratio, the selected filter and
 * beauty scripts, and tables describing the filters (codes, name strings, filter types, icons and
 * scripts). getVideoSize turns a frame ratio and a VideoResolution code into a CameraSize, and
 * applyCameraSize hands that size to a CameraView. cycleFrameRatio steps the ratio through 1:1,
 * 4:3 and 16:9, ignoring calls that TimeUtils.isThrottled rejects. Only applyCameraSize is
 * synchronized; the other static fields are read and written without locking.
 */
package com.solvifen.media.util;

import android.content.Context;

import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.filter.Filters;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.record.R;
import com.solvifen.util.ResourceUtils;
import com.solvifen.util.TimeUtils;

/**
 * VideoSettings：视频录制设置（画幅、分辨率、滤镜与美颜脚本）
 */

public class VideoSettings {

    /**
     * Three beauty levels: index 0 is empty, and indexes 1 and 2 differ only in the number after
     * "face", 0.3 versus 1.0.
     */
    public static final String[] BEAUTY_SCRIPTS;
    /**
     * Filled in the second static block with six scripts, one per entry of FILTER_TYPES,
     * FILTER_NAME_RES_IDS and FILTER_ICON_RES_IDS; index 0 is empty and lines up with
     * Filters.NONE.
     */
    public static final String[] FILTER_SCRIPTS;
    public static final String[] FILTER_CODES = {"","M10","M11","M12","M13","M14","M15"};
    public static final int[] FILTER_NAME_RES_IDS = {R.string.filter_style_primary,
            R.string.filter_style_pink,
            R.string.filter_style_b_and_w,
            R.string.filter_style_green,
            R.string.filter_style_blue,
            R.string.filter_style_yellow};
    public static final Filters[] FILTER_TYPES = {Filters.NONE,Filters.BRIGHTNESS,Filters.GRAYSCALE,Filters.SHARPNESS,Filters.INVERT_COLORS,Filters.CROSS_PROCESS};
    public static final int[] FILTER_ICON_RES_IDS = {R.drawable.filter_primary_color_bt,
            R.drawable.filter_pink_color_bt,
            R.drawable.filter_black_and_white_color_bt,
            R.drawable.filter_green_color_bt,
            R.drawable.filter_blue_color_bt,
            R.drawable.filter_yellow_color_bt};
    /**
     * Appended to the timestamp name by VideoSaver to form both the display name and the file
     * path.
     */
    public static final String VIDEO_EXTENSION = ".mp4";
    /**
     * The external video collection URI; VideoMediaInfo queries it and VideoSaver inserts into and
     * deletes from it.
     */
    public static final String VIDEO_URI = "content://media/external/video/media";


    public static final String FRAME_SIZE_KEY = "frame_size";

    /**
     * Starts at 16:9, so the first accepted cycleFrameRatio call moves to 1:1.
     */
    private static FrameRatio currentFrameRatio = FrameRatio.FRAME_16_9;
    private static String beautyScript;
    private static String filterScript;
    static {
        BEAUTY_SCRIPTS = new String[]{"", "#unpack @beautify face 0.3 %ld %ld %",
                                             "#unpack @beautify face 1.0 %ld %ld %"};
    }
    static {
        FILTER_SCRIPTS = new String[]{"",
                "@adjust brightness 0.3 "
                        + "@curve RGB(0, 0)(130, 157)(255, 255) "
                        + "@adjust saturation 1.16 "
                        + "@adjust hsl -0.01 0.13 -0.04 "
                        + "@adjust colorbalance 0 -0.06 0.08",
                "@adjust saturation 0 "
                        + "@adjust contrast 1.32 "
                        + "@adjust shadowhighlight -8 -18 "
                        + "@adjust level 0.05 0.97 1.08 "
                        + "@adjust sharpen 1.54 1.3",
                "@adjust whitebalance -0.06 1 "
                        + "@adjust saturation 1.4 "
                        + "@adjust level 0 0.9 1.16 "
                        + "@adjust shadowhighlight 15 16 "
                        + "@adjust sharpen 1.63 1.4 "
                        + "@adjust hsv -0.1 -0.08 0.04 0 -0.4 0.03 "
                        + "@adjust hsl 0 -0.15 0.07 "
                        + "@curve RGB(0, 0)(82, 76)(190, 206)(255, 255)",
                "@adjust whitebalance -0.15 1 "
                        + "@adjust saturation 1.08 "
                        + "@adjust level 0 1 1.04 "
                        + "@adjust shadowhighlight 30 -7 "
                        + "@adjust sharpen 1.63 2 "
                        + "@curve RGB(0, 0)(130, 158)(255, 255)",
                "@adjust hsv -0.5 -0.5 -0.5 -0.5 -0.5 -0.5 "
                        + "@curve R(0, 0)(129, 148)(255, 255)"
                        + "G(0, 0)(92, 77)(175, 189)(255, 255)"
                        + "B(0, 0)(163, 144)(255, 255)"};
    }

    static {
        // Static initializers run in source order, so both tables are already filled when this
        // block reads their first entries.
        beautyScript = BEAUTY_SCRIPTS[0];
        filterScript = FILTER_SCRIPTS[0];
    }


    /**
     * Returns {name, width, height} strings for codes 0, 1 and 2, meaning 540p, 720p and 1080p;
     * any other code returns the array with all three left null. This numbering is not
     * VideoResolution's, where 0 is 4K and 3 is 540p.
     */
    public static final String[] getResolutionLabels(Context context,int resolutionVal) {
        String []label = new String[3];
        switch (resolutionVal){
            case 0:
                label[0] = context.getResources().getString(R.string.record_video_resolution_540p);
                label[1] = context.getResources().getString(R.string.record_video_resolution_540p_width);
                label[2] = context.getResources().getString(R.string.record_video_resolution_540p_height);
                break;
            case 1:
                label[0] = context.getResources().getString(R.string.record_video_resolution_720p);
                label[1] = context.getResources().getString(R.string.record_video_resolution_720p_width);
                label[2] = context.getResources().getString(R.string.record_video_resolution_720p_height);
                break;
            case 2:
                label[0] = context.getResources().getString(R.string.record_video_resolution_1080p);
                label[1] = context.getResources().getString(R.string.record_video_resolution_1080p_width);
                label[2] = context.getResources().getString(R.string.record_video_resolution_1080p_height);
                break;
        }
        return label;
    }

    public static FrameRatio cycleFrameRatio(){
        // When TimeUtils.isThrottled(500L) returns true the ratio is left unchanged and simply
        // returned.
        if(!TimeUtils.isThrottled(500L)){
            // Each step adds one to the code: 1:1 (4) becomes 4:3 (5), 4:3 becomes 16:9 (6), and
            // 16:9 wraps back to 1:1. A ratio set to WIDE, SQUARE or VERTICAL moves up one code
            // per call until it reaches 1:1.
            if(currentFrameRatio != FrameRatio.FRAME_16_9) {
                currentFrameRatio = FrameRatio.fromCode(currentFrameRatio.getCode() + 1);
            }else{
                currentFrameRatio = FrameRatio.FRAME_1_1;
            }
        }
        return currentFrameRatio;
    }

    public static void setFilterScript(String script){
        VideoSettings.filterScript = script;
    }

    /**
     * Sets the ratio directly, without the throttle; the next cycleFrameRatio call steps on from
     * this value.
     */
    public static void setFrameRatio(FrameRatio frameRatio){
        VideoSettings.currentFrameRatio = frameRatio;
    }

    public static FrameRatio getFrameRatio(){
        return currentFrameRatio;
    }

    /**
     * Does nothing if the view or the size is null; otherwise applies the same size as both the
     * video size (passing isRatioChanged) and the picture size, for every resolutionVal.
     */
    public static synchronized void applyCameraSize(CameraView cameraView,CameraSize pictureSize, FrameRatio frameRatio, int resolutionVal,boolean isRatioChanged) {
        if(cameraView == null || pictureSize == null) return;
        if(resolutionVal == 2){
            cameraView.setVideoSize(pictureSize,isRatioChanged);
            cameraView.setPictureSize(pictureSize);
        }else {
            cameraView.setVideoSize(pictureSize,isRatioChanged);
            cameraView.setPictureSize(pictureSize);
        }
    }

    /**
     * resolutionVal uses VideoResolution codes, and an unknown code is treated as 1080p. The first
     * CameraSize argument is the shorter side: FRAME_4_3 with code 2 (720p) gives (720, 960), that
     * is 720 × 4/3. WIDE, SQUARE and VERTICAL match no size and return null; a null frameRatio
     * throws in the switch.
     */
    public static CameraSize getVideoSize(FrameRatio frameRatio, int resolutionVal) {
        CameraSize pictureSize = null;
        VideoResolution videoResolution = VideoResolution.fromCode(resolutionVal);
        switch (frameRatio) {
            case FRAME_1_1:
                // These are separate ifs, not else-ifs, but videoResolution holds one constant and
                // fromCode never returns null, so exactly one of them assigns.
                if (videoResolution == VideoResolution.RESOLUTION_4K) {
                    pictureSize = new CameraSize(2160,2160);
                }
                if (videoResolution == VideoResolution.RESOLUTION_1080P) {
                    pictureSize = new CameraSize(1080,1080);
                }
                if (videoResolution == VideoResolution.RESOLUTION_720P) {
                    pictureSize = new CameraSize(720,720);
                }
                if (videoResolution == VideoResolution.RESOLUTION_540P) {
                    pictureSize = new CameraSize(540,540);
                }
                break;
            case FRAME_4_3:
                if (videoResolution == VideoResolution.RESOLUTION_4K) {
                    pictureSize = new CameraSize(2160,2880);
                }
                if (videoResolution == VideoResolution.RESOLUTION_1080P) {
                    pictureSize = new CameraSize(1080,1440);
                }
                if (videoResolution == VideoResolution.RESOLUTION_720P) {
                    pictureSize = new CameraSize(720,960);
                }
                if (videoResolution == VideoResolution.RESOLUTION_540P) {
                    pictureSize = new CameraSize(540,720);
                }
                break;
            case FRAME_16_9:
                if (videoResolution == VideoResolution.RESOLUTION_4K) {
                    pictureSize = new CameraSize(2160,3840);
                }
                if (videoResolution == VideoResolution.RESOLUTION_1080P) {
                    pictureSize = new CameraSize(1080,1920);
                }
                if (videoResolution == VideoResolution.RESOLUTION_720P) {
                    pictureSize = new CameraSize(720,1280);
                }
                if (videoResolution == VideoResolution.RESOLUTION_540P) {
                    pictureSize = new CameraSize(540,960);
                }
                break;
            case FRAME_WIDE:
            case FRAME_SQUARE:
            case FRAME_VERTICAL:
            default:
        }
        return pictureSize;
    }

    /**
     * Codes 1 to 6 identify each ratio; cycleFrameRatio relies on 1:1, 4:3 and 16:9 having the
     * consecutive codes 4, 5 and 6.
     */
    public enum FrameRatio{

        FRAME_WIDE(1),
        FRAME_SQUARE(2),
        FRAME_VERTICAL(3),

        FRAME_1_1(4),
        FRAME_4_3(5),
        FRAME_16_9(6);

        private int code;

        private FrameRatio(int code){
            this.code = code;
        }

        public int getCode(){
            return code;
        }

        /**
         * Any code outside 1 to 5, such as 0, 7 or a negative number, yields FRAME_16_9 because
         * default shares case 6's return.
         */
        public static FrameRatio fromCode(int code){
            switch (code){
                case 1:
                    return FRAME_WIDE;
                case 2:
                    return FRAME_SQUARE;
                case 3:
                    return FRAME_VERTICAL;
                case 4:
                    return FRAME_1_1;
                case 5:
                    return FRAME_4_3;
                case 6:
                    default:
                    return FRAME_16_9;
            }
        }
    }
    /**
     * The label is looked up from the string resource at construction, so the text is fixed at
     * that moment; the no-argument form keeps an empty label and a zero size.
     */
    public static class ResolutionOption{
        public String label = "";
        public int width = 0;
        public int height = 0;
        public ResolutionOption(){
        }

        public ResolutionOption(int labelRes, int width, int height) {
            this.label = ResourceUtils.getStringById(labelRes);
            this.width = width;
            this.height = height;
        }
    }



    /**
     * Like setFilterScript, stores the script with no check that it is one of the table entries.
     */
    public static void setBeautyScript(String beautyScript){
        VideoSettings.beautyScript = beautyScript;
    }

    /**
     * Codes run from 0 to 3, from 4K down to 540p; fromCode maps any other code to 1080p.
     */
    public enum VideoResolution{

        RESOLUTION_4K(0),
        RESOLUTION_1080P(1),
        RESOLUTION_720P(2),
        RESOLUTION_540P(3);

        private int code;

        private VideoResolution(int code){
            this.code = code;
        }

        public static VideoResolution fromCode(int code){
            switch (code){
                case 0:
                    return RESOLUTION_4K;
                case 1:
                    return RESOLUTION_1080P;
                case 2:
                    return RESOLUTION_720P;
                case 3:
                    return RESOLUTION_540P;
                default:
                    return RESOLUTION_1080P;
            }
        }

        public int getCode(){
            return code;
        }

    }
}
