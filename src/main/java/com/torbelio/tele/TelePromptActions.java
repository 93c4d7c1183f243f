/*
 * Holds the intent action strings for teleprompter broadcasts; LineListAdapter sends
 * ACTION_VIEW_REFRESH after a selection change or after the selected file is deleted, and
 * receivers must match these strings exactly.
 */
package com.torbelio.tele;

public class TelePromptActions {
    public static final String ACTION_SHOW_AND_HIDE = "SmartMike_teleprompter_show_and_hide";
    public static final String ACTION_SHOW = "SmartMike_teleprompter_show";
    public static final String ACTION_HIDE = "SmartMike_teleprompter_hide";
    public static final String ACTION_SET_OR_LIST_HIDE = "SmartMike_teleprompter_set_or_list_hide";
    public static final String ACTION_VIEW_REFRESH = "SmartMike_view_refresh";
    public static final String ACTION_SWITCH_H_AND_V = "SmartMike_switch_h_and_v";
    public static final String ACTION_TRANSPARENCY_LIST_ASH = "SmartMike_transparency_list_ash";
    public static final String ACTION_RECORD_PLAY = "SmartMike_Record_play";
    public static final String ACTION_RECORD_PAUSE = "SmartMike_Record_pause";
}
