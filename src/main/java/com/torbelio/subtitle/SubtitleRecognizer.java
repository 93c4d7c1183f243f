/*
 * Turns an audio file into subtitles in two stages. recognize converts the audio to a temporary
 * mono 16 kHz WAV with FFmpeg on a worker thread; on success, a handler message starts
 * runRecognition, which feeds the WAV to SubtitleGenerator with the chosen engine. Progress is
 * split, with 0 to 49 for conversion and 50 to 100 for recognition. The WAV is deleted on
 * completion, on a recognition error or on a conversion failure. The wavPath and modelPath fields
 * carry state from recognize to the later stages, so a new recognize call replaces them.
 */
package com.torbelio.subtitle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.example.flac.EngineType;
import com.example.flac.RecognitionError;
import com.example.flac.SubtitleGenerator;
import com.solvifen.media.storage.MediaFileUtils;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.swiss.core.util.Logger;
import com.solvifen.swiss.core.util.WeakHandler;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;

public class SubtitleRecognizer {
    private final String TAG = SubtitleRecognizer.class.getSimpleName();
    private Activity activity;
    private String resourcePath;
    private EngineType model;
    private String wavPath;
    private String modelPath;
    private Toast toast;
    /**
     * Message code the handler matches to start recognition once conversion succeeds.
     */
    private int messageWhat = 1200;
    @SuppressLint("HandlerLeak")
    private Handler handler = new WeakHandler<SubtitleRecognizer>(this) {
        @Override
        protected void handleMessage(Message msg, SubtitleRecognizer thisRef) {
            if (msg.what == messageWhat) {
                runRecognition(wavPath, model);
            }
        }
    };

    public SubtitleRecognizer(Activity activity, String resourcePath, EngineType model) {
        this.activity = activity;
        this.resourcePath = resourcePath;
        this.model = model;
    }

    /**
     * On a new thread, checks whether a fixed host answers within 500 ms and runs recognition with
     * one engine if it does and the other if not. Errors are only logged.
     */
    private void selectModelByNetwork() {
        new Thread(()-> {
            try {
                InetAddress address = InetAddress.getByName("www.google.com");
                boolean reached = address.isReachable(500);
                if (reached) {
                    runRecognition(this.wavPath, EngineType.google);
                } else {
                    runRecognition(this.wavPath, EngineType.ali);
                }
            } catch (Throwable e) {
                Logger.error(TAG, "pingNet onFailure: " + e.toString());
            }
        }).start();
    }

    /**
     * Places the input file name in the WAV cache folder, replacing every "aac" in it with "wav"
     * (clip.aac becomes clip.wav), and creates the file empty.
     */
    private String toWavPath(String audioPath) {
        String[] split = audioPath.split("/");
        String fileName = split[split.length - 1];
        File file = new File(StoragePaths.audioCacheWavDir + fileName.replace("aac", "wav"));
        MediaFileUtils.tryCreateEmptyFile(file);
        return file.getPath();
    }

    private RecognitionListener callback;
    public void setCallback(RecognitionListener callback) {
        this.callback = callback;
    }

    private void runRecognition(String wavPath, EngineType model) {
        SubtitleGenerator generator = new SubtitleGenerator(activity);
        generator.setEngine(model);
        generator.setLineWidth(18);
        generator.recognize(wavPath, modelPath, resourcePath, new com.example.flac.RecognitionListener() {
            @Override
            public void onProgress(int i, int total) {
                // The percentage is rounded half up and mapped onto 50 to 100. For example, i 3 of
                // 8 is 37.5, which rounds to 38 and reports 19 + 50 = 69.
                String bigResult = new BigDecimal(i).multiply(new BigDecimal(100)).divide(new BigDecimal(total), 0, BigDecimal.ROUND_HALF_UP).toString();
                showStatus("识别进度：" + bigResult + "%, i: " + i + ", total" + total);
                if (callback != null) {
                    callback.onProgress(Integer.valueOf(bigResult) / 2 + 50);
                }
            }

            @Override
            public void onDuration(long duration) {
                showStatus("识别完成");
                if (callback != null) {
                    callback.onComplete(duration);
                }

                MediaFileUtils.deleteFileQuietly(SubtitleRecognizer.this.wavPath);
            }

            @Override
            public void onError(RecognitionError errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
                MediaFileUtils.deleteFileQuietly(SubtitleRecognizer.this.wavPath);
            }
        });
    }


    public void recognize(String audioPath, String modelPath) {
        showStatus("识别开始");
        this.wavPath = toWavPath(audioPath);
        this.modelPath = modelPath;

        new Thread(() -> {
            Config.resetStatistics();

            // -y overwrites the empty file made by toWavPath, and -ac 1 with -ar 16000 gives mono
            // 16 kHz output.
            FFmpeg.executeAsync(String.format("-y -i \"%s\" -ac 1 -ar 16000 -f wav \"%s\"", audioPath, wavPath), (id, returnCode) -> {
                // On success, recognition moves onto the handler's thread. On failure, the
                // callback gets WAV_COMPILE_FLAC_ERROR with the return code.
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    handler.sendEmptyMessage(messageWhat);
                } else {
                    if (callback != null) {
                        callback.onError(RecognitionError.WAV_COMPILE_FLAC_ERROR, "FFmpeg returnCode: " + returnCode);
                    }
                    MediaFileUtils.deleteFileQuietly(wavPath);
                }
            });

            // The statistics and log callbacks are set through static Config calls, so they apply
            // to FFmpeg runs process-wide. Each statistics update opens the source in a
            // MediaPlayer to read its duration and reports the processed time as a halved
            // percentage, e.g. 5000 ms of 20000 is 25% and gives 12.
            Config.enableStatisticsCallback(newStatistics -> {
                int time = newStatistics.getTime();
                File file = new File(audioPath);

                MediaPlayer mediaPlayer = new MediaPlayer();

                try {
                    mediaPlayer.setDataSource(file.getPath());
                    mediaPlayer.prepare();
                    long duration = mediaPlayer.getDuration();
                    mediaPlayer.release();

                    String bigResult = new BigDecimal(time).multiply(new BigDecimal(100)).divide(new BigDecimal(duration), 0, BigDecimal.ROUND_HALF_UP).toString();

                    if (Integer.parseInt(bigResult) < 100) {
                        showStatus("音频转化进度：" + bigResult + "%");
                        if (callback != null) {
                            callback.onProgress(Integer.valueOf(bigResult) / 2);
                        }
                    }
                } catch (IOException e) {
                    mediaPlayer.release();
                    e.printStackTrace();
                }
            });
            Config.enableLogCallback(message -> {
                Logger.debug("SubtitleUtils", "FFmpeg: " + message.getText());
            });

        }).start();
    }

    private void showStatus(String s) {
    }

    public interface RecognitionListener {
        void onProgress(int progress);

        void onComplete(long duration);

        void onError(RecognitionError errorCode, String message);
    }
}
