/*
 * Reads and writes SubRip subtitle files as lists of SubtitleItem, with times held as integer
 * milliseconds. readSrt scans for timing lines and takes the lines after each one as its text, up
 * to a blank line. writeSrt builds the whole file in a StringBuilder and hands it to
 * SubtitleWriter.writeText. parseTime and formatTime convert between HH:MM:SS,mmm text and
 * milliseconds.
 */
package com.torbelio.subtitle;

import android.annotation.SuppressLint;

import com.example.flac.SubtitleWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SrtUtils {

    private static final int MS_PER_SECOND = 1000;
    private static final int MS_PER_MINUTE = 60 * 1000;
    private static final int MS_PER_HOUR = 60 * 60 * 1000;
    /**
     * A whole line must match, e.g. 00:00:01,500 --> 00:00:03,000. The fixed widths put the start
     * at offsets 0 to 12 and the end at 17 to 29.
     */
    private static final String TIME_LINE_PATTERN = "\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d --> \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d";


    /**
     * Uses size 14, so wrapped lines break once their width count exceeds 36.
     */
    public static void writeSrt(boolean isFormat, String path, List<SubtitleItem> items) {
        writeSrt(isFormat, 14, path, items);
    }

    /**
     * Returns null when the file is missing, cannot be opened or yields no cues. Otherwise items
     * are indexed from 0 in file order, whatever numbers the file carries.
     */
    public static ArrayList<SubtitleItem> readSrt(String path) {
        ArrayList<SubtitleItem> subtitles = new ArrayList<>();
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        String line;
        BufferedReader reader = null;
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            while ((line = reader.readLine()) != null) {
                SubtitleItem item = new SubtitleItem();
                if (Pattern.matches(TIME_LINE_PATTERN, line)) {
                    item.startTime = parseTime(line.substring(0, 12));
                    item.endTime = parseTime(line.substring(17, 29));
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // The tag is split on spaces, expecting color, size and face in that order.
                    // Each value is taken after '=' as it stands, and the text is the piece
                    // between the first and second '>'.
                    if (line.contains("<font")) {
                        String[] split = line.split(">");
                        String[] head = split[0].split(" ");
                        item.color = head[1].split("=")[1];
                        item.size = head[2].split("=")[1];
                        item.typeface = head[3].split("=")[1];
                        item.text = split[1];
                    } else {
                        item.text = line;
                    }
                    // Further lines up to a blank line or end of file are appended with no
                    // separator.
                    line = reader.readLine();
                    while (line != null && !line.equals("")) {
                        item.text += line;
                        line = reader.readLine();
                    }
                    item.index = subtitles.size();
                    subtitles.add(item);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (subtitles.size() > 0) {
                return subtitles;
            } else {
                return null;
            }
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (subtitles.size() > 0) {
            return subtitles;
        } else {
            return null;
        }
    }

    /**
     * With isFormat, a character counts 2 if it takes three UTF-8 bytes and 1 otherwise, and a
     * break is inserted once the count exceeds 50 - size. With size 14, that is after 19
     * three-byte characters or 37 one-byte ones.
     */
    public static void writeSrt(boolean isFormat, int size, String path, List<SubtitleItem> items) {
        int mSize = 50 - size;
        StringBuilder sb = new StringBuilder();
        for(SubtitleItem item : items) {
            sb.append(item.index);
            sb.append("\n");
            String time = String.format("%s --> %s", formatTime(item.startTime), formatTime(item.endTime));
            sb.append(time);
            sb.append("\n");
            String text = item.text;

            if (isFormat) {
                int countNum = 0;
                for(int i = 0; i < text.length(); i++){
                    String temp = text.substring(i, i+1);
                    try {
                        if(temp.getBytes("utf-8").length == 3){
                            countNum += 2;
                        } else {
                            countNum += 1;
                        }
                        sb.append(temp);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if(countNum > mSize) {
                        sb.append("\n");
                        countNum = 0;
                    }
                }
            } else {
                sb.append(text);
            }
            sb.append("\n\n");
        }
        sb.append("\n").append("\n");
        SubtitleWriter.writeText(path, sb.toString());
    }

    /**
     * Splits milliseconds into fields, e.g. 3723004 becomes 01:02:03,004.
     */
    @SuppressLint("DefaultLocale")
    private static String formatTime(int time) {
        int milliseconds = time % MS_PER_SECOND;
        time = time / MS_PER_SECOND;
        int seconds = time % 60;
        time = time / 60;
        int minutes = time % 60;
        time = time / 60;

        return String.format("%02d:%02d:%02d,%03d", time % 60, minutes, seconds, milliseconds);
    }

    /**
     * Inverse of formatTime on a 12-character string, e.g. 01:02:03,004 gives 3723004. A
     * non-numeric field gives -1.
     */
    private static int parseTime(String timeString) {
        int millis;
        try {
            millis = Integer.parseInt(timeString.substring(0, 2)) * MS_PER_HOUR
                    + Integer.parseInt(timeString.substring(3, 5)) * MS_PER_MINUTE
                    + Integer.parseInt(timeString.substring(6, 8)) * MS_PER_SECOND
                    + Integer.parseInt(timeString.substring(9));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
        return millis;
    }
}
