/*
 * One subtitle cue: index, start and end in milliseconds, font attributes and text.
 */
package com.torbelio.subtitle;

public class SubtitleItem {
    public int index;
    public int startTime;
    public int endTime;
    public String color;
    public String size;
    public String typeface;
    public String text;
}
