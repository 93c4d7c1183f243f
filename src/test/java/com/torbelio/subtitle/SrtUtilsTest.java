/*
 * Checks SRT writing and reading against each other. writeSrt lays out each cue as an index, a
 * time range and text lines, and wraps formatted text at a width that depends on the text size.
 * readSrt joins the wrapped lines back together and restores times and indices. It also takes font
 * attributes out of font tags and returns null for a file without cues or a missing file.
 */
package com.torbelio.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class SrtUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a cue by setting its public fields directly.
     */
    private static SubtitleItem cue(int index, int start, int end, String text) {
        SubtitleItem item = new SubtitleItem();
        item.index = index;
        item.startTime = start;
        item.endTime = end;
        item.text = text;
        return item;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void readsBackWhatItWritesWithTimesAndWrappedText() throws Exception {
        String ascii = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        String chinese = "一二三四五六七八九十一二三四五六七八九十";
        // The sub folder does not exist yet, so writing must create the parent directory.
        File srt = new File(tmp.getRoot(), "sub/a.srt");
        SrtUtils.writeSrt(true, srt.getPath(), List.of(cue(0, 1500, 3723456, ascii), cue(1, 3723456, 3724000, chinese)));

        // Size 14 wraps past a width of 36: after 37 ASCII characters or 19 two-wide ones.
        String[] lines = read(srt).split("\n");
        // Split elements 0 and 1 are the first index and time range. 3723456 ms is 1 h, 2 min, 3 s
        // and 456 ms, hence 01:02:03,456. The ASCII text fills elements 2 and 3 and a blank line
        // follows at 4. The second cue's index and time are 5 and 6, so element 7 holds its first
        // text line.
        assertEquals("00:00:01,500 --> 01:02:03,456", lines[1]);
        assertEquals(ascii.substring(0, 37), lines[2]);
        assertEquals(ascii.substring(37), lines[3]);
        assertEquals(chinese.substring(0, 19), lines[7]);

        List<SubtitleItem> back = SrtUtils.readSrt(srt.getPath());
        assertEquals(2, back.size());
        assertEquals(1500, back.get(0).startTime);
        assertEquals(3723456, back.get(0).endTime);
        // The two wrapped halves come back as one string, so reading removes the line break that
        // wrapping added.
        assertEquals(ascii, back.get(0).text);
        assertEquals(chinese, back.get(1).text);
        assertEquals(1, back.get(1).index);

        // A larger size wraps sooner (30 -> width 20, 21 characters); unformatted text stays whole.
        SrtUtils.writeSrt(true, 30, srt.getPath(), List.of(cue(0, 0, 1000, ascii)));
        assertEquals(ascii.substring(0, 21), read(srt).split("\n")[2]);
        // With formatting off, the 52 characters stay on one line even at size 30.
        SrtUtils.writeSrt(false, 30, srt.getPath(), List.of(cue(0, 0, 1000, ascii)));
        assertEquals(ascii, read(srt).split("\n")[2]);
    }

    @Test
    public void readsFontTagsAndRejectsFilesWithoutCues() throws Exception {
        File srt = tmp.newFile("font.srt");
        Files.write(srt.toPath(), ("1\n00:00:01,000 --> 00:00:02,000\n<font color=#FFE14C size=20 typeface=sans>Hi</font>\n\n")
                .getBytes(StandardCharsets.UTF_8));
        SubtitleItem item = SrtUtils.readSrt(srt.getPath()).get(0);
        assertEquals("#FFE14C", item.color);
        assertEquals("20", item.size);
        assertEquals("sans", item.typeface);

        Files.write(srt.toPath(), "no cues here\n".getBytes(StandardCharsets.UTF_8));
        // A file with no parsable cue gives null rather than an empty list, and so does a path
        // with no file.
        assertNull(SrtUtils.readSrt(srt.getPath()));
        assertNull(SrtUtils.readSrt(new File(tmp.getRoot(), "missing.srt").getPath()));
    }
}
