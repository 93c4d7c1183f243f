/*
 * Builds an SRT-style subtitle file from a WAV recording. recognize finds speech ranges by chunk
 * loudness in detectSpeech and hands them to the chosen SpeechEngine. When the engine completes,
 * it formats the transcripts into numbered, timestamped, wrapped blocks, writes them with
 * SubtitleWriter and reports the duration that detectSpeech stored. setEngine must be called
 * before recognize, because engine starts null.
 */
package com.example.flac;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SubtitleGenerator {
    private SpeechEngine engine;
    private String fontSize = "14";
    private String fontColor = "#FFFFFF";
    private String fontName = "宋体";
    /**
     * Maximum display width per line in formatSubtitles, where characters taking three UTF-8 bytes
     * count as two columns.
     */
    private int lineWidth = 36;
    private Context context;
    /**
     * Milliseconds, set by detectSpeech from WavReader and reported through onDuration.
     */
    private long duration = 0;

    /**
     * Returns [start, end] pairs in seconds. An unreadable file, or one with no chunks, gives an
     * empty list, which recognize reports as NO_SOUND.
     */
    private List<List<Double>> detectSpeech(String fileName) {
        WavReader reader = new WavReader();
        if (!reader.open(fileName)) {
            reader.close();
            return new ArrayList<List<Double>>();
        }
        int bytesPerSample = reader.getBytesPerSample();
        double freq = reader.getSampleRate();
        duration = reader.getDuration();
        // Each chunk is 4096 frames; at 16000 Hz one chunk spans 0.256 s, the step by which time
        // advances.
        int chunksize = 4096;
        double slice = (double) chunksize / freq;
        // n counts chunks, including a final partial one: 10000 frames give ceil(2.44) = 3.
        int n = (int) Math.ceil(reader.getFrameCount() / chunksize);
        List<Integer> volume = new ArrayList<Integer>();
        // A second list is kept because percentile sorts its list in place, while the loop below
        // needs the chunks in order.
        List<Integer> volumeVector = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            byte[] chunk = reader.readFrames(chunksize);
            // The stride passed is one whole frame, so only the first two bytes of each frame (the
            // first channel, for 16-bit data) feed the RMS.
            int rms = computeRms(chunk, reader.getChannels() * bytesPerSample);
            volume.add(rms);
            volumeVector.add(rms);
        }
        reader.close();
        if (volumeVector.isEmpty()) {
            return new ArrayList<List<Double>>();
        }
        // chunks at or below the 20th percentile volume count as silence
        float threshold = percentile(volumeVector, 0.2f);

        List<List<Double>> speech = new ArrayList<List<Double>>();
        double time = 0;
        Double startTime = null;
        // A segment opens at the first loud chunk and closes at a quiet chunk or once it has run 6
        // s, but only if it already spans 0.5 s; a shorter one stays open across the quiet chunk.
        // The chunk that forces a 6 s split does not start the next segment; the following loud
        // chunk does.
        for (int iSlice = 0; iSlice < volume.size(); iSlice++) {
            Integer chunkVolume = volume.get(iSlice);
            boolean isSilent = chunkVolume <= threshold;
            boolean speechTooLong = (startTime != null && time - startTime >= 6);
            if (isSilent || speechTooLong) {
                if (startTime != null) {
                    if (time - startTime >= 0.5) {
                        List<Double> seg = new ArrayList<Double>();
                        seg.add(startTime);
                        seg.add(time);
                        speech.add(seg);
                        startTime = null;
                    }
                }
            } else {
                // On the last chunk, a loud run of at least 0.5 s is closed at that chunk's start
                // time.
                if (iSlice == volume.size() - 1) {
                    if (startTime != null) {
                        if (time - startTime >= 0.5) {
                            List<Double> seg = new ArrayList<Double>();
                            seg.add(startTime);
                            seg.add(time);
                            speech.add(seg);
                            startTime = null;
                        }
                    }
                }
                if (startTime == null) {
                    startTime = time;
                }
            }
            time += slice;
        }
        return speech;
    }

    public void setFontName(String fonName) {
        this.fontName = fonName;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public SubtitleGenerator(Context context) {
        this.context = context;
    }

    public void setEngine(EngineType type) {
        switch (type) {
            case google:
                engine = new GoogleSpeechEngine(context);
                break;
            case ali:
                engine = new AliSpeechEngine(context);
                break;
            default:
                engine = new AliSpeechEngine(context);
                break;
        }
    }

    public void setFontColor(String fontColor)
    {
        this.fontColor = fontColor;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void recognize(String inputFile, final String outputFile, final String language, final RecognitionListener listener) {
        List<List<Double>> segments = detectSpeech(inputFile);
        // When no speech is detected, the run ends with NO_SOUND before any engine call.
        if (segments.size() == 0) {
            listener.onError(RecognitionError.NO_SOUND, "No sound");
            return;
        }
        // With GoogleSpeechEngine, these callbacks run on TaskExecutor threads.
        engine.recognize(inputFile, segments, language, new ResultCallback() {
            @Override
            public void onProgress(int speech, int total) {
                listener.onProgress(speech, total);
            }

            @Override
            public void onComplete(List<Map<String, List<Double>>> results) {
                File file = new File(GoogleSpeechEngine.flacDir);
                file.delete();
                // Only blank transcripts are skipped, so a failure text from the engine becomes a
                // subtitle. An all-blank result reports NO_SOUND and writes nothing.
                String subtitle = formatSubtitles(results, language.equals("cmn_hans_cn"));
                if (subtitle.trim().equals("")) {
                    listener.onError(RecognitionError.NO_SOUND, "No sound");
                    return;
                }
                SubtitleWriter.writeText(outputFile, subtitle);
                listener.onDuration(duration);
            }

            @Override
            public void onError(RecognitionError error, String reason) {
                listener.onError(error, reason);
            }
        });
    }

    /**
     * Numbers only non-blank transcripts, from 1 upward, in segment order. Each block is the
     * number, a start --> end line, the text, then a blank line. Wrapping adds a newline right
     * after the character that pushes the width past lineWidth: with 36, nineteen three-byte
     * characters reach 38 and break after the nineteenth.
     */
    private String formatSubtitles(List<Map<String, List<Double>>> subtitles, boolean isChinese) {
        StringBuilder stringBuilder = new StringBuilder();
        int subtitleNumber = 0;
        for (int i = 0; i < subtitles.size(); i++) {
            for (Map.Entry<String, List<Double>> entry : subtitles.get(i).entrySet()) {
                int currentLineLength = 0;
                String subtitleKey = entry.getKey();
                // A blank transcript gets no number or block. break leaves this segment's map,
                // which GoogleSpeechEngine fills with one entry.
                if (subtitleKey.trim().length() == 0) {
                    break;
                }
                subtitleNumber++;
                stringBuilder.append(subtitleNumber);
                stringBuilder.append("\n");
                stringBuilder.append(String.format("%s --> %s",
                        formatTimestamp(entry.getValue().get(0)),
                        formatTimestamp(entry.getValue().get(1))));
                stringBuilder.append("\n");
                for (int j = 0; j < subtitleKey.length(); ) {
                    String utf8Character = subtitleKey.substring(j, ++j);
                    try {
                        // characters taking three bytes in UTF-8 count as double width
                        if (utf8Character.getBytes("utf-8").length == 3) {
                            currentLineLength += 2;
                        } else {
                            currentLineLength += 1;
                        }
                        stringBuilder.append(utf8Character);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (currentLineLength > lineWidth) {
                        stringBuilder.append("\n");
                        currentLineLength = 0;
                    }
                }
                stringBuilder.append("\n\n");
            }
        }
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        return stringBuilder.toString();
    }

    /**
     * Truncates seconds to whole milliseconds: 3725.5 becomes 3725500 ms, giving 01:02:05,500.
     * Hours are also taken modulo 60.
     */
    @SuppressLint("DefaultLocale")
    private static String formatTimestamp(double timestamp) {
        int total_milliseconds = (int) (timestamp * 1000);
        int milliseconds = total_milliseconds % 1000;
        int total_seconds = total_milliseconds / 1000;
        int seconds = total_seconds % 60;
        int total_minutes = total_seconds / 60;
        int minutes = total_minutes % 60;
        int hours = (total_minutes / 60) % 60;
        return String.format("%02d:%02d:%02d,%03d", hours, minutes, seconds, milliseconds);
    }

    /**
     * Reads the first two bytes of each stride as a signed little-endian 16-bit sample (-32768 to
     * 32767: the shifted short b2 carries the sign). A frame shorter than one stride gives 0. The divisor is the number of strides in the
     * frame.
     */
    private int computeRms(byte[] frame, float bytesPerSample) {
        if (frame.length < bytesPerSample) {
            return 0;
        }
        if (frame.length == 0) {
            return 0;
        }
        double total = 0;
        // bytesPerSample here is the frame stride, and i + 1 < length keeps the two-byte read in
        // bounds. Example: samples 3 and -4 in a 4-byte mono frame give sqrt(25 / 2), truncated to
        // 3.
        for (int i = 0; i + 1 < frame.length; i += bytesPerSample) {
            short b1 = (short) (frame[i] & 0xFF);
            short b2 = (short) (frame[i + 1] & 0xFF);
            b2 <<= 8;
            // b1 is 0 to 255 and b2 is the sign-extended high byte, so the bytes 0xFF 0xFF give
            // -1.
            int sample = b1 | b2;
            total += sample * sample;

        }
        return (int) Math.sqrt(total / (frame.length / bytesPerSample));
    }

    /**
     * Interpolates linearly between ranks after sorting the list in place. With 11 values and 0.2
     * the rank is 2.0, so the third smallest value is returned. With 4 values the rank is 0.6,
     * giving 0.4 of v[0] plus 0.6 of v[1]. detectSpeech calls it only with a non-empty list.
     */
    private float percentile(List<Integer> vector, float percent) {
        Collections.sort(vector);
        float ordinalRank = (vector.size() - 1) * percent;
        double lowerFloatIndex = Math.floor(ordinalRank);
        double higherFloatIndex = Math.ceil(ordinalRank);
        if (lowerFloatIndex == higherFloatIndex) {
            return vector.get((int) ordinalRank);
        }
        float lowerValue = (float) (vector.get((int) lowerFloatIndex) * (higherFloatIndex - ordinalRank));
        float higherValue = (float) (vector.get((int) higherFloatIndex) * (ordinalRank - lowerFloatIndex));
        return lowerValue + higherValue;
    }

    /**
     * Callback from engine to generator. Each element of the onComplete list maps a transcript to
     * its segment's [start, end] seconds, in segment order.
     */
    public interface ResultCallback {
        void onProgress(int speech, int total);

        void onError(RecognitionError error, String reason);

        void onComplete(List<Map<String, List<Double>>> subtitles);
    }
}
