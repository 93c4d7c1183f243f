/*
 * Turns each speech segment of a WAV into text. recognize loops over the segments in one
 * background task: readSegment cuts each one out as a standalone WAV built with writeInt and
 * writeShort, post sends it and parses the JSON reply, and readAll drains the response. The
 * address and token are read once in the constructor and shared by every post. The first failing
 * segment ends the run with onError and no onComplete. Otherwise onProgress follows each segment
 * and onComplete gets one single-entry map per segment, in order.
 */
package com.example.flac;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aliyun one-sentence recognition (REST): each segment is posted as a 16-bit WAV, one after the
 * other on a TaskExecutor thread. The language ("cmn_hans_cn", "en_us", ...) picks the project
 * appkey through Language. The address and the access token are settings (preferences
 * "speech_ali_url", "speech_ali_token"); without a valid token the service refuses, which is
 * reported as UNKNOWN_ERROR. A failed connection is reported as NETWORK_DIFFERENCE.
 */
public class AliSpeechEngine implements SpeechEngine {
    public static final String URL_SETTING = "speech_ali_url";
    public static final String TOKEN_SETTING = "speech_ali_token";
    /**
     * Only a reply whose JSON "status" equals this value yields a transcript; any other status
     * becomes a RecognitionException.
     */
    private static final int STATUS_SUCCESS = 20000000;

    private final String apiUrl;
    private final String token;

    /**
     * Settings are read once here, so preference changes made later do not reach an engine that
     * already exists.
     */
    AliSpeechEngine(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        apiUrl = prefs.getString(URL_SETTING, "https://nls-gateway-cn-shanghai.aliyuncs.com/stream/v1/asr");
        token = prefs.getString(TOKEN_SETTING, "");
    }

    @Override
    public void recognize(final String audioFile, final List<List<Double>> speeches, final String language, final SubtitleGenerator.ResultCallback callback) {
        // Every callback method is called from inside this task rather than from the thread that
        // called recognize.
        TaskExecutor.getInstance().execute(() -> {
            List<Map<String, List<Double>>> results = new ArrayList<>();
            // The appkey is looked up once and reused for every segment.
            String appKey = Language.valueOf(language).getApiKey();
            for (int i = 0; i < speeches.size(); i++) {
                // A null segment, whether from an unreadable file, an empty range or a read error,
                // stops the whole run; results gathered so far are not reported.
                byte[] wav = readSegment(audioFile, speeches.get(i));
                if (wav == null) {
                    callback.onError(RecognitionError.WAV_COMPILE_FLAC_ERROR, "Wav segment error");
                    return;
                }
                String transcript;
                try {
                    transcript = post(appKey, wav);
                } catch (IOException e) {
                    // Connect, write and read failures, timeouts included, all land here.
                    callback.onError(RecognitionError.NETWORK_DIFFERENCE, e.toString());
                    return;
                } catch (RecognitionException e) {
                    callback.onError(RecognitionError.UNKNOWN_ERROR, e.getMessage());
                    return;
                }
                // Each result is a one-entry map from transcript to its [start, end] pair, so two
                // segments with the same text stay separate.
                Map<String, List<Double>> map = new HashMap<>();
                map.put(transcript, speeches.get(i));
                results.add(map);
                // The count starts at 1: after the first of 5 segments it reports (1, 5).
                callback.onProgress(i + 1, speeches.size());
            }
            callback.onComplete(results);
        });
    }

    private String post(String appKey, byte[] wav) throws IOException, RecognitionException {
        URL url = new URL(apiUrl + "?appkey=" + appKey + "&format=wav&sample_rate=16000");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // 20 s limits on connecting and reading; when one expires, an IOException is reported as
        // NETWORK_DIFFERENCE.
        con.setConnectTimeout(20000);
        con.setReadTimeout(20000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("X-NLS-Token", token);
        con.setRequestProperty("Content-Type", "application/octet-stream");
        // Sends a Content-Length equal to the WAV size instead of buffering the whole body inside
        // the connection.
        con.setFixedLengthStreamingMode(wav.length);
        int code;
        String body;
        try {
            try (OutputStream out = con.getOutputStream()) {
                out.write(wav);
            }
            code = con.getResponseCode();
            // Codes of 400 and above are read from the error stream so the service's JSON message
            // can still be parsed; a null stream gives an empty body.
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            // Runs even when writing or reading throws, so the connection is released before the
            // exception propagates.
            con.disconnect();
        }
        try {
            // A non-JSON body, such as an HTML error page or an empty reply, raises JSONException
            // and is reported with the HTTP code and the raw body.
            JSONObject json = new JSONObject(body);
            if (json.optInt("status") != STATUS_SUCCESS) {
                throw new RecognitionException(json.optInt("status") + " " + json.optString("message"));
            }
            // optString gives "" when "result" is absent, so a success without text yields an
            // empty transcript.
            return json.optString("result");
        } catch (JSONException e) {
            throw new RecognitionException("HTTP " + code + ": " + body);
        }
    }

    /** The segment [start, end] (seconds) of the WAV as a WAV file of its own. */
    private byte[] readSegment(String audioFile, List<Double> segment) {
        WavReader reader = new WavReader();
        if (!reader.open(audioFile)) {
            reader.close();
            return null;
        }
        try {
            int rate = reader.getSampleRate();
            int channels = reader.getChannels();
            int bytesPerSample = reader.getBytesPerSample();
            // Seconds become frame indices by multiplying by the rate and truncating: 1.5 s at
            // 16000 Hz gives frame 24000.
            int start = (int) (segment.get(0) * rate);
            // Only end is clamped to the frame count, so a start past the file's end makes end <=
            // start and yields null.
            int end = Math.min((int) reader.getFrameCount(), (int) (segment.get(1) * rate));
            if (end <= start) {
                return null;
            }
            // readFrames reads from the current position, which open() left at the data start.
            reader.readFrames(start);
            byte[] pcm = reader.readFrames(end - start);
            // 44 is the size of the header written below, so the buffer need not grow.
            ByteArrayOutputStream out = new ByteArrayOutputStream(44 + pcm.length);
            int byteRate = rate * channels * bytesPerSample;
            out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            // The RIFF size counts everything after this field: the 36 remaining header bytes plus
            // the data.
            writeInt(out, 36 + pcm.length);
            out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            // 16 is the fmt chunk length and 1 the PCM format tag.
            writeInt(out, 16);
            writeShort(out, 1);
            writeShort(out, channels);
            writeInt(out, rate);
            // Bytes per second, e.g. 16000 Hz mono at 2 bytes gives 32000.
            writeInt(out, byteRate);
            writeShort(out, channels * bytesPerSample);
            writeShort(out, bytesPerSample * 8);
            out.write("data".getBytes(StandardCharsets.US_ASCII));
            writeInt(out, pcm.length);
            out.write(pcm);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            reader.close();
        }
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the shifts emit little-endian
     * bytes: 0x12345678 becomes 78 56 34 12.
     */
    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The drained stream is closed here.
        in.close();
        return out.toByteArray();
    }

    /**
     * Carries the service's status and message, or the HTTP code and body when the reply is not
     * JSON; recognize reports it as UNKNOWN_ERROR.
     */
    private static class RecognitionException extends Exception {
        RecognitionException(String message) {
            super(message);
        }
    }
}
