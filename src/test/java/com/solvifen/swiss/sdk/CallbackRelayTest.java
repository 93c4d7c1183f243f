package com.solvifen.swiss.sdk;

import com.solvifen.standin.MicRig;
import com.solvifen.standin.StandInMic;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.solvifen.swiss.core.model.NoiseLevel;
import com.solvifen.swiss.core.model.SwitchState;
import com.solvifen.swiss.sdk.relay.CallbackRelay;
import com.torbelio.record.RecordManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CallbackRelayTest {
    private MicRig rig;

    @After
    public void tearDown() {
        RecordManager.setEnabled(true);
        rig.close();
    }

    private static List<Integer> values(StandInMic mic, int key) {
        // Collects the values sent for one key, in the order the mic received them.
        List<Integer> values = new ArrayList<>();
        for (int[] command : mic.getCommands()) {
            if (command[0] == key) {
                values.add(command[1]);
            }
        }
        return values;
    }

    @Test
    public void effectParametersAreMappedForADeviceThatTakesThem() throws Exception {
        rig = new MicRig();
        StandInMic mic = StandInMic.register(rig.app, "AudioWow", "0.4.30", "AW0A1B2C3D4E", 90);
        rig.connect();
        CallbackRelay relay = new CallbackRelay();
        // 100 moves the value into the upper four bits; 107 restores the last effect, but the
        // devocal effect (106) is never remembered.
        relay.applyParam(100, 3, 0);
        relay.applyParam(101, 112, 0);
        relay.applyParam(101, 106, 0);
        relay.applyParam(101, 107, 0);
        rig.await(() -> values(mic, 101).size() == 3, "three effect commands");
        // Moving 3 into the upper four bits gives 3 << 4 = 48.
        assertEquals("[48]", values(mic, 100).toString());
        // 107 sends 112 again because 106 was not kept as the last effect.
        assertEquals("[112, 106, 112]", values(mic, 101).toString());
    }

    @Test
    public void commandsAreHeldBackWhenDisabledOrUnsupported() throws Exception {
        rig = new MicRig().connect();
        SwissDeviceManager manager = SwissDeviceManager.getInstance();
        // LOW is sent while RecordManager is disabled, so that frame must never reach the mic.
        RecordManager.setEnabled(false);
        manager.setNoiseLevel(NoiseLevel.LOW, 0);
        RecordManager.setEnabled(true);
        // The stand-in mic is a SmartMike+, which does not take key 100.
        manager.setEffectSwitch(SwitchState.OPEN);
        manager.setNoiseLevel(NoiseLevel.HIGHT, 0);
        rig.mic.awaitCommand(34, 3000);
        // The pause after the HIGHT frame lets any late frame arrive before the lists are checked:
        // only 3 may appear for key 34, and nothing for key 100.
        Thread.sleep(200);
        assertEquals("[3]", values(rig.mic, 34).toString());
        assertEquals("[]", values(rig.mic, 100).toString());
    }
}
