/*
 * Taps the settings rows in a single test and checks each effect. The grid and pre-record rows
 * flip their stored booleans. The bitrate row opens a list dialog, and the chosen item becomes
 * both the bitrate and its label. The service row, tapped with the service flag off, starts
 * SWRecordService and sets the flag. Each check first reads the state before its tap, so it holds
 * whatever earlier tests left stored.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.solvifen.service.SWRecordService;
import com.torbelio.library.utils.ParamterUtils;
import com.torbelio.mike.R;
import com.torbelio.voice.recording.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Settings rows change their preferences; the background-service switch starts the service. */
@RunWith(RobolectricTestRunner.class)
public class ActSettingTest {

    @Test
    public void rowsChangeTheirPreferencesAndTheServiceSwitchStartsTheService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ActSetting setting = Robolectric.buildActivity(ActSetting.class,
                new Intent(app, ActSetting.class).putExtra("SupportFaceDetection", 0)).setup().get();

        boolean grid = PreferenceUtils.getDefaultBoolean("key_grid_open", false);
        setting.findViewById(R.id.ll_grid).performClick();
        // The read's default is the old value, so a row that stored nothing fails the check
        // instead of passing on the default.
        assertEquals(!grid, PreferenceUtils.getDefaultBoolean("key_grid_open", grid));

        boolean preRecord = ParamterUtils.isPreRecording();
        setting.findViewById(R.id.ll_pre_record).performClick();
        assertEquals(!preRecord, ParamterUtils.isPreRecording());

        int bitrate = ParamterUtils.getAudioBitrate();
        // Picks item 0, or item 1 when 0 is the current bitrate, so the choice is always a change.
        int other = bitrate == 0 ? 1 : 0;
        // The row takes no tap within 800 ms of the app's last throttled tap (DateUtils.isThrottled),
        // which the test run just before may have made.
        Thread.sleep(800);
        setting.findViewById(R.id.ll_code_rate).performClick();
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lv_select_items);
        // A null view, with position and id both set to the index, is enough to reach the list's
        // item listener.
        items.performItemClick(null, other, other);
        assertEquals(other, ParamterUtils.getAudioBitrate());
        assertEquals(app.getString(ParamterUtils.getBitrateRes()),
                ((TextView) setting.findViewById(R.id.tv_code_rate)).getText().toString());

        // Forces the flag off first so the tap turns the service on.
        ParamterUtils.setServiceOpen(false);
        setting.findViewById(R.id.ll_service).performClick();
        // Advances the main looper by one second so a start posted with a delay by the tap still
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SWRecordService.class.getName(), started.getComponent().getClassName());
        assertEquals(true, ParamterUtils.isServiceOpen());
    }
}
