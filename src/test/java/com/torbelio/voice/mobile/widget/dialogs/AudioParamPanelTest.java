package com.torbelio.voice.mobile.widget.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import com.solvifen.standin.MicRig;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.torbelio.library.ui.views.SwitchButton;
import com.torbelio.mike.R;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.ui.RecordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioParamPanelTest {

    private MicRig rig;
    private RecordActivity activity;

    /** The record screen with the mic connected. */
    @Before
    public void setUp() {
        rig = new MicRig().connect();
        activity = MicRig.openRecordScreen().get();
        rig.idle();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** The last value the mic got for this key, -1 if none yet. */
    private int last(int key) {
        List<int[]> commands = rig.mic.getCommands();
        for (int i = commands.size() - 1; i >= 0; i--) {
            if (commands.get(i)[0] == key) {
                return commands.get(i)[1];
            }
        }
        return -1;
    }

    /** On the record screen, the panel's AGC row, gain slider and noise slider set the connected mic. */
    @Test
    public void agcSwitchAndGainSliderReachTheMic() {
        SwitchButton agc = activity.findViewById(R.id.swb_agc);
        boolean agcBefore = agc.isChecked();

        activity.findViewById(R.id.ll_agc).performClick();
        assertEquals(!agcBefore, agc.isChecked());
        int agcValue = agcBefore ? 0 : 1;
        rig.await(() -> last(SwissDeviceManager.KEY_AGC) == agcValue, "the AGC command");

        SeekBar gain = activity.findViewById(R.id.sb_gain);
        gain.setProgress(80);
        shadowOf(gain).getOnSeekBarChangeListener().onStopTrackingTouch(gain);
        // The slider's 80 reaches the mic as 75 % of it.
        rig.await(() -> last(SwissDeviceManager.KEY_GAIN) == 60, "the gain command");

        // Each step of the noise slider above Off is the next noise level (key 34 carries it), HIGHT at its top.
        SeekBar ans = activity.findViewById(R.id.sb_ans);
        for (int step = 1; step <= ans.getMax(); step++) {
            ans.setProgress(step);
            shadowOf(ans).getOnSeekBarChangeListener().onStopTrackingTouch(ans);
            int level = step;
            rig.await(() -> last(34) == level, "noise level " + level);
        }
        assertEquals(NoiseLevel.HIGHT.getValue(), last(34));
    }

    /** A headset plugged into the mic and its capsule muted reach the base screen's state and the panel's switches. */
    @Test
    public void headsetAndMuteOnTheMicReachTheBaseScreenAndThePanel() {
        rig.mic.plugHeadset(true);
        rig.await(() -> BaseActivity.hasHeadset[0], "the headset");
        rig.mic.plugHeadset(false);
        rig.await(() -> !BaseActivity.hasHeadset[0], "the headset to go");

        rig.mic.setMuted(true);
        rig.await(() -> BaseActivity.isMicActive[0], "the mute");
        View headsetRow = activity.findViewById(R.id.pl_mike_headset_switch);
        assertTrue(headsetRow.isEnabled());
        assertFalse(((SwitchButton) activity.findViewById(R.id.swb_mike_mic_switch)).isChecked());
    }
}
