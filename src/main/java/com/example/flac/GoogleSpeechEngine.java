/*
 * Turns time ranges of one audio file into transcripts by encoding each range as a FLAC file and
 * posting it to an HTTP speech recognition service. recognize encodes every segment on the calling
 * thread, then starts up to maxConcurrent uploads on TaskExecutor threads. When a segment
 * finishes, it takes the engine's lock, stores its transcript against its times, reports progress
 * and starts the next waiting segment. Each upload goes through recognizeWithFallback and then one
 * retry in recognizeOnce. The retry calls back even on failure, so failed segments still count
 * toward completion.
 */
package com.example.flac;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSpeechEngine implements SpeechEngine {

    private final String apiKey = "YOUR_API_KEY";
    // The address is a setting (preference "speech_google_url"); the default is the service's own.
    public static final String URL_SETTING = "speech_google_url";
    /**
     * Read once in the constructor. The language code and key are appended to it for each request,
     * so the setting must end where a language value goes, as the default does with lang=.
     */
    private final String apiUrl;
    /**
     * Upper bound on uploads in flight. submitSegment also uses it to choose the next index, so
     * changing it changes which segment each completion starts.
     */
    private final int maxConcurrent = 10;
    /**
     * One single-entry map per segment, from its index to its FLAC path, in the order of speeches.
     */
    private List<Map<Integer, String>> flacFiles;
    /**
     * Number of segments that have called back. It is changed only under the engine's lock and
     * reset by recognize.
     */
    private int completed = 0;
    /**
     * results.get(i) receives segment i's transcript as key and its [start, end] times as value,
     * so the order follows the segments, not the completion order.
     */
    private List<Map<String, List<Double>>> results;
    private List<List<Double>> speeches;
    private SubtitleGenerator.ResultCallback callback;
    private String language;
    /**
     * External storage path that SubtitleGenerator deletes on completion; encodeSegment writes its
     * files through CacheFiles instead.
     */
    public final static String flacDir = Environment.getExternalStorageDirectory() + "/flac";
    private Context context;

    GoogleSpeechEngine(Context context) {
        this.context = context;
        this.apiUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(URL_SETTING, "https://www.google.com/speech-api/v2/recognize?client=chromium&lang=");
    }

    /**
     * Receives one transcript per segment index; the implementation in submitSegment does the
     * counting and scheduling.
     */
    private interface SegmentCallback {
        void onResult(int index, String result);
    }

    /**
     * First attempt for a segment. A non-200 response, an IOException, an empty or unparsable body,
     * a bad URL or a missing file hands the segment to recognizeOnce for a single retry. synchronized covers only the scheduling; the
     * request itself runs on a pool thread.
     */
    private synchronized void recognizeWithFallback(final int index, final String filePath, final String language, final SegmentCallback callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // With the default setting this yields the service address ending in
                // lang=<language>&key=<key>.
                String url = apiUrl + language + "&key=" + apiKey;
                HttpURLConnection con = null;
                try {
                    URL sendUrl = new URL(url);
                    con = (HttpURLConnection) sendUrl.openConnection();
                    con.setConnectTimeout(20000);
                    con.setReadTimeout(20000);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Charset", "utf-8");
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setUseCaches(false);
                    // The header declares 16000 Hz FLAC regardless of what the file holds.
                    String ContentType = "audio/x-flac; rate=16000";
                    con.addRequestProperty("Content-Type", ContentType);
                    File file = new File(filePath);
                    if (!file.exists()) {
                        recognizeOnce(index, filePath, language, callback);
                        return;
                    }
                    // The file is streamed in 1 KB chunks. getResponseCode below completes the
                    // request and waits for the reply.
                    OutputStream outputStream = con.getOutputStream();
                    DataOutputStream dataout = new DataOutputStream(outputStream);
                    InputStream input = new FileInputStream(file);
                    try {
                        byte[] buff = new byte[1024];
                        int cnt = 0;
                        while ((cnt = input.read(buff)) != -1) {
                            dataout.write(buff, 0, cnt);
                        }
                    } finally {
                        input.close();
                    }
                    dataout.flush();
                    int responseCode = con.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String result = null;
                        StringBuilder resultBuffer = new StringBuilder();
                        BufferedReader read = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        try {
                            String tmp = null;
                            while ((tmp = read.readLine()) != null) {
                                resultBuffer.append(tmp);
                                resultBuffer.append("\n");
                            }
                        } finally {
                            read.close();
                        }
                        // The reply is read as lines. split drops trailing empty strings, so a
                        // one-line body gives length 1, and an empty body is caught by the buffer
                        // length.
                        String[] apiResults = resultBuffer.toString().split("\n");
                        if (apiResults.length == 0 || resultBuffer.length() == 0) {
                            recognizeOnce(index, filePath, language, callback);
                            return;
                        }
                        // Only the second line is parsed, and its
                        // result[0].alternative[0].transcript is the answer. A missing key or an
                        // empty array throws JSONException, which leads to the retry. With a
                        // single line the segment gets an empty transcript, which formatSubtitles
                        // later skips.
                        if (apiResults.length > 1) {
                            result = apiResults[1];
                            JSONObject resultsJson = new JSONObject(result);
                            JSONObject firstJsonResult = (JSONObject) resultsJson.getJSONArray("result").get(0);
                            JSONArray alternatives = firstJsonResult.getJSONArray("alternative");
                            JSONObject firstAlternative = (JSONObject) alternatives.get(0);
                            String transcript = firstAlternative.getString("transcript");
                            callback.onResult(index, transcript);
                            return;
                        } else {
                            callback.onResult(index, "");
                            return;
                        }
                    } else {
                        recognizeOnce(index, filePath, language, callback);
                        return;
                    }
                } catch (MalformedURLException e1) {
                    recognizeOnce(index, filePath, language, callback);
                    e1.printStackTrace();
                } catch (IOException e2) {
                    recognizeOnce(index, filePath, language, callback);
                    e2.printStackTrace();
                } catch (JSONException e) {
                    recognizeOnce(index, filePath, language, callback);
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Final attempt for a segment. A non-200 response, an empty or unparsable body, an IOException,
     * a bad URL or a missing file still calls back, with the speech_failure string as the transcript, so the segment counts as completed.
     */
    private synchronized void recognizeOnce(final int index, final String filePath, final String language, final SegmentCallback callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String url = apiUrl + language + "&key=" + apiKey;
                HttpURLConnection con = null;
                try {
                    URL sendUrl = new URL(url);
                    con = (HttpURLConnection) sendUrl.openConnection();
                    con.setConnectTimeout(20000);
                    con.setReadTimeout(20000);//设置一个指定的超时值（以毫秒为单位），每当输入流（读取从打开套接字）指定时间内没有数据读入就会引发一个超时。
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Charset", "utf-8");
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setUseCaches(false);
                    String ContentType = "audio/x-flac; rate=16000";
                    con.addRequestProperty("Content-Type", ContentType);
                    File file = new File(filePath);
                    if (!file.exists()) {
                        // Unlike the first attempt, every failure here calls back with the
                        // speech_failure text, so that text becomes the segment's transcript and
                        // later appears in the subtitles.
                        callback.onResult(index, context.getString(R.string.speech_failure));
                        return;
                    }
                    OutputStream outputStream = con.getOutputStream();
                    DataOutputStream dataout = new DataOutputStream(outputStream);
                    InputStream input = new FileInputStream(file);
                    try {
                        byte[] buff = new byte[1024];
                        int cnt = 0;
                        while ((cnt = input.read(buff)) != -1) {
                            dataout.write(buff, 0, cnt);
                        }
                    } finally {
                        input.close();
                    }
                    dataout.flush();
                    int responseCode = con.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String result = null;
                        StringBuilder resultBuffer = new StringBuilder();
                        BufferedReader read = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        try {
                            String tmp = null;
                            while ((tmp = read.readLine()) != null) {
                                resultBuffer.append(tmp);
                                resultBuffer.append("\n");
                            }
                        } finally {
                            read.close();
                        }
                        String[] apiResults = resultBuffer.toString().split("\n");
                        if (apiResults.length == 0 || resultBuffer.length() == 0) {
                            callback.onResult(index, context.getString(R.string.speech_failure));
                            return;
                        }
                        if (apiResults.length > 1) {
                            result = apiResults[1];
                            JSONObject resultsJson = new JSONObject(result);
                            JSONObject firstJsonResult = (JSONObject) resultsJson.getJSONArray("result").get(0);
                            JSONArray alternatives = firstJsonResult.getJSONArray("alternative");
                            JSONObject firstAlternative = (JSONObject) alternatives.get(0);
                            String transcript = firstAlternative.getString("transcript");
                            callback.onResult(index, transcript);
                            return;
                        } else {
                            callback.onResult(index, "");
                            return;
                        }
                    } else {
                        callback.onResult(index, context.getString(R.string.speech_failure));
                        return;
                    }
                } catch (MalformedURLException e1) {
                    callback.onResult(index, context.getString(R.string.speech_failure));
                    e1.printStackTrace();
                } catch (IOException e2) {
                    callback.onResult(index, context.getString(R.string.speech_failure));
                    e2.printStackTrace();
                } catch (JSONException e) {
                    callback.onResult(index, context.getString(R.string.speech_failure));
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        });
    }


    /**
     * Fields are set first because submitSegment and its callbacks read them. A new call replaces
     * them for any uploads still in flight. speeches holds [start, end] pairs in seconds.
     */
    @Override
    public void recognize(final String audioFile, final List<List<Double>> speeches, final String language, final SubtitleGenerator.ResultCallback callback) {
        this.language = language;
        this.speeches = speeches;
        this.callback = callback;
        flacFiles = new ArrayList<Map<Integer, String>>();
        // All segments are encoded on the calling thread before any upload starts.
        FlacEncoder encoder = new FlacEncoder();
        for (int i = 0; i < speeches.size(); i++) {
            String fileName = "";
            Map<Integer, String> map = new HashMap<Integer, String>();
            fileName = encodeSegment(i, audioFile, encoder, speeches.get(i));
            map.put(i, fileName);
            flacFiles.add(map);
        }
        // Reports WAV_COMPILE_FLAC_ERROR and stops if the number of files differs from the number
        // of segments.
        if (flacFiles.size() != speeches.size()) {
            callback.onError(RecognitionError.WAV_COMPILE_FLAC_ERROR, "Wav compile flac error");
            return;
        }
        results = new ArrayList<Map<String, List<Double>>>();

        // One empty map per segment is created up front so that callbacks can fill
        // results.get(index) in any order.
        for (int i = 0; i < flacFiles.size(); i++) {
            Map<String, List<Double>> map = new HashMap<String, List<Double>>();
            results.add(map);
        }
        completed = 0;
        // With no segments, onComplete fires at once with an empty list.
        if (flacFiles.isEmpty()) {
            callback.onComplete(results);
            return;
        }
        // Starts min(size, maxConcurrent) segments. For example, 4 segments start indices 0 to 3,
        // and 25 segments start 0 to 9.
        if (flacFiles.size() < maxConcurrent) {
            for (int i = 0; i < flacFiles.size(); i++) {
                submitSegment(i);
            }
        } else {
            for (int i = 0; i < maxConcurrent; i++) {
                submitSegment(i);
            }
        }
    }

    /**
     * Starts segment i, and its callback keeps the window full. The k-th completion starts index k
     * + maxConcurrent - 1 while that index is still below the size. With 25 segments and a window
     * of 10, completions 1 to 15 start indices 10 to 24, so each index runs once, and the 25th
     * completion calls onComplete.
     */
    private void submitSegment(int i) {
        for (Map.Entry<Integer, String> entry : flacFiles.get(i).entrySet()) {
            recognizeWithFallback(i, entry.getValue(), language, new SegmentCallback() {
                @Override
                public void onResult(int index, String result) {
                    // The lock orders the counter, the result writes and the new submissions
                    // across pool threads. It is the same monitor the synchronized methods use, so
                    // the nested submit re-enters it.
                    synchronized (GoogleSpeechEngine.this) {
                        completed++;
                        // onProgress and onComplete run on the pool thread that holds the lock.
                        results.get(index).put(result, speeches.get(index));
                        callback.onProgress(completed, flacFiles.size());
                        if (completed == flacFiles.size()) {
                            callback.onComplete(results);
                        } else if (completed + maxConcurrent <= flacFiles.size()) {
                            submitSegment(completed + maxConcurrent - 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * Encodes the [start, end] range of segmentTime, in seconds passed as floats, into a file
     * named from the index. For example, segment 3 becomes 3out.flac resolved through
     * CacheFiles.getFile. Returns that path.
     */
    private String encodeSegment(int index, String audioFile, FlacEncoder encoder, List<Double> segmentTime) {
        String fileName;
        fileName = index + "out.flac";
        fileName = CacheFiles.getFile(context, fileName);
        encoder.encodeFileByRange(audioFile, fileName, segmentTime.get(0).floatValue(), segmentTime.get(1).floatValue());
        return fileName;
    }
}
