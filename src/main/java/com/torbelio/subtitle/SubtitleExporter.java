/*
 * Burns a subtitle file into a video with FFmpeg and reports the outcome through ExportListener.
 * exportWithSubtitles reads bitrate and rotation from the source, derives the font size, maps the
 * colour to ASS order and installs the bundled fonts. It then starts an asynchronous libx264
 * re-encode with a subtitles filter on a new thread. The result callback ends the job with
 * onComplete or onError, and the global statistics callback drives onProgress.
 */
package com.torbelio.subtitle;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.torbelio.mike.R;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.util.MediaUtils;
import com.solvifen.media.util.VideoSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 视频字幕导出器
 */
public class SubtitleExporter {

    private Activity activity;
    private Toast toast;

    // 作为 FFmpeg 字幕样式中的 Alignment 参数
    private String quality = "2";

    public SubtitleExporter(Activity activity) {
        this.activity = activity;
    }

    private ExportListener listener;


    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    public void exportWithSubtitles(String videoUri, int frameIndex, String subtitlePath, String targetUri, int positionCurrent, String txt_color, int videoQualityIndex) {
        // Indexes 0 and 1 replace the Alignment value. Any other index keeps whatever the field
        // already holds, so a value set by an earlier call carries over.
        if (videoQualityIndex == 0) {
            quality = "6";
        } else if (videoQualityIndex == 1) {
            quality = "10";
        }

        int bitrate = MediaUtils.getBitrate(videoUri);
        int videoRotation = MediaUtils.getVideoRotation(videoUri);
        MediaFileUtils.tryCreateEmptyFile(new File(targetUri));
        File file = new File(subtitlePath);

        // The result is used as FontSize in force_style, not as a frame height.
        int outputHeight = calculateOutputHeight(frameIndex, videoRotation, positionCurrent);
        String sub_path = subtitlePath;
        String target_uri = targetUri;

        String saveSrc = subtitlePath;
        // A missing subtitle file is reported through onError before any thread starts. The
        // listener is called here without a null check, so setListener must come first.
        if (!file.exists()) {
            listener.onError("srt file is null");
            showMessage("srt file is null " + saveSrc);
            return;
        }

        // Font copy failures are only logged, and the export still runs.
        try {
            installFonts(activity);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String finalSub_path = sub_path;
        new Thread(() -> {
            String str_bitrate = String.valueOf(bitrate);
            String str_fontName = "方正黑体_GBK";
            String str_fontSize = outputHeight + "";
            String str_txt_color = toAssColor(txt_color);
            String str_alignment = quality;


            Config.resetStatistics();
            // PrimaryColour takes the BGR hex from toAssColor after &H. Alignment takes the
            // quality field. The subtitle path is inserted unquoted inside the quoted -vf value.
            String command = "-y -i \"%s\" -c:v libx264 -preset:v ultrafast -tune:v zerolatency -threads 20 -thread_type 20 -r 30 -b:v %s " +
                    "-vf \"subtitles=%s:force_style='FontName=%s,FontSize=%s,PrimaryColour=&H%s,Alignment=%s,MarginV=20,OutlineColour=&H333333,BorderStyle=1,OutLine=0.2,Shadow=0'\" \"%s\"";
            String cmd = String.format(command, videoUri, str_bitrate, finalSub_path, str_fontName, str_fontSize, str_txt_color, str_alignment, target_uri);


            // This returns at once, so the callbacks below are registered while the job may
            // already be running. Return code 0 reaches onComplete; any other code reaches onError.
            FFmpeg.executeAsync(cmd, (executionId, returnCode) -> {
                if (returnCode == 0) {
                    showMessage("完成");
                    listener.onComplete();
                } else {
                    listener.onError("export failed, return code " + returnCode);
                }
            });


            // This is registered after the job is started. Each update reopens the source in a
            // MediaPlayer to read its duration in ms, then computes time*100/duration rounded half
            // up. For example, 4500 of 9000 gives 50. Values of 100 and above are not reported.
            Config.enableStatisticsCallback(statistics -> {
                int time = statistics.getTime();
                File file1 = new File(videoUri);
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(file1.getPath());
                    mp.prepare();
                    long duration = mp.getDuration();
                    mp.release();
                    String str_progress = new BigDecimal(time).multiply(new BigDecimal(100)).divide(new BigDecimal(duration), 0, BigDecimal.ROUND_HALF_UP).toString();
                    if (Integer.parseInt(str_progress) < 100) {
                        showMessage("视频合成进度：" + str_progress + "%");
                        listener.onProgress(Integer.valueOf(str_progress));
                    }
                } catch (IOException e) {
                    mp.release();
                    e.printStackTrace();
                }
            });

            Config.enableLogCallback(message -> Log.d("smartMike", "FFmpeg: " + message.getText()));
        }).start();
    }

    /**
     * Scales positionCurrent by the frame ratio, inverted for 90/270 rotations. With 16:9 and
     * positionCurrent 18, rotation 0 gives 18*16/9.0 = 32, and rotation 90 gives 18*9/16.0 =
     * 10.125, truncated to 10. 1:1 returns the input unchanged, and any other ratio gives 15.
     */
    private int calculateOutputHeight(int frameIndex, int videoRotation, int positionCurrent) {
        int outputHeight;
        switch (VideoSettings.FrameRatio.fromCode(frameIndex)) {
            case FRAME_16_9:
                // 适应录制时的画幅比例
                if (videoRotation == 0 || videoRotation == 180) {
                    outputHeight = (int) (positionCurrent * 16 / 9.0F);
                } else {
                    outputHeight = (int) (positionCurrent * 9 / 16.0F);
                }
                break;
            case FRAME_4_3:
                // 适应录制时的画幅比例
                if (videoRotation == 0 || videoRotation == 180) {
                    outputHeight = (int) (positionCurrent * 4 / 3.0F);
                } else {
                    outputHeight = (int) (positionCurrent * 3 / 4.0F);
                }
                break;
            case FRAME_1_1:
                outputHeight = positionCurrent;
                break;
            default:
                outputHeight = 15;
        }
        return outputHeight;
    }

    /**
     * Takes the text after the first '#' and swaps the first and last hex pairs into ASS's BGR
     * order. For example, "#FF6564" gives "6465FF". The input needs a '#' followed by at least six
     * characters, or split or substring throws.
     */
    private String toAssColor(String txt_color) {
        String[] split = txt_color.split("#");
        String sub = split[1];
        return sub.substring(4, 6) + sub.substring(2, 4) + sub.substring(0, 2);
    }

    /**
     * Copies both bundled fonts into the cache directory on every call. It then points FFmpeg's
     * font directory there with one name mapping, and the filter's FontName refers to a font in
     * that directory.
     */
    private void installFonts(Activity context) throws IOException {
        File file = context.getCacheDir();
        copyRawResource(context, R.raw.fzhtk, new File(file, "方正黑体_GBK.ttf"));
        copyRawResource(context, R.raw.truenorg, new File(file, "truenorg.otf"));
        HashMap<String, String> map = new HashMap<>();
        map.put("MyFontName", "Doppio One");
        Config.setFontDirectory(context, file.getAbsolutePath(), map);
    }

    /**
     * Replaces destFile with the raw resource, copied 1 KB at a time until read returns -1. Read
     * errors during the copy are only logged. An IOException from creating the output stream
     * propagates to installFonts.
     */
    private void copyRawResource(Activity context, int rawResourceId, File destFile) throws IOException {
        Resources resources = context.getResources();
        InputStream in = resources.openRawResource(rawResourceId);

        if (destFile.exists()) {
            destFile.delete();
        }
        FileOutputStream out = new FileOutputStream(destFile);
        try {
            byte[] byteArray = new byte[1024];
            int byteCount;
            while ((byteCount = in.read(byteArray)) > 0) {
                out.write(byteArray, 0, byteCount);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            in.close();
            out.flush();
            out.close();
        }
    }

    private void showMessage(String str) {
    }

    /**
     * onError can arrive synchronously from exportWithSubtitles or later from the FFmpeg result.
     * onProgress comes from the statistics callback, with values below 100.
     */
    public interface ExportListener {
        void onComplete();

        void onProgress(int num);

        void onError(String str);
    }
}
