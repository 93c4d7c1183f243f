/*
 * Connects the BLE camera controller to a StandInGimbal and checks the bytes it writes as a face
 * moves across the preview. After reconnect the first write is a configuration command; then faces
 * left of, right of and at the centre of a 1600x900 preview must each produce their own command.
 * The listener only collects connection states, and await moves both real time and the main looper
 * while polling.
 */
package com.solvifen.cameraman;

import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;

import com.solvifen.cameraman.ble.HexUtils;
import com.solvifen.standin.StandInGimbal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleCameraControllerTest {

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Gives up after 10 s; each pass sleeps 10 ms of real time for worker threads and advances
        // the main looper 20 ms for posted work.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String last(StandInGimbal gimbal) {
        // The last bytes the gimbal received, as a hex string for comparing with the expected
        // command.
        return HexUtils.bytesToHex(gimbal.getLastCommand());
    }

    /**
     * Feeds the face as camera frames do, until the gimbal got the command (a frame that comes
     * while a write is under way is skipped).
     */
    private static void track(BleCameraController controller, StandInGimbal gimbal, Rect face, String command)
            throws InterruptedException {
        Rect preview = new Rect(0, 0, 1600, 900);
        await(() -> {
            controller.moveToTarget(face, preview, true);
            return command.equals(last(gimbal));
        }, command);
    }

    @Test
    public void gimbalTurnsTowardsTheFace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInGimbal gimbal = StandInGimbal.register(app);
        List<BleCameraController.ConnectionState> states = new CopyOnWriteArrayList<>();
        BleCameraController controller = BleCameraController.getInstance();
        controller.init(app, "AI Pod", "0000ffe1-0000-1000-8000-00805f9b34fb", new BleCameraController.Listener() {
            @Override
            public void onStateChanged(BleCameraController.ConnectionState state) {
                states.add(state);
            }

            @Override
            public void onError(BleCameraController.ErrorCode errorCode, String extraDetail) {
            }
        });
        controller.reconnect();
        await(() -> gimbal.getLastCommand() != null, "the config command");
        assertEquals("AA55020200", last(gimbal));
        assertTrue(controller.isDeviceConnected());
        // Lets work the connection posted to the main looper run before faces are fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Face centres are x 120, 1480 and 800 of a 1600-wide preview: left edge, right edge and
        // exact centre. Each expected command differs from the one before, so a wait cannot pass
        // on the previous write.
        track(controller, gimbal, new Rect(20, 300, 220, 500), "AA55020101");
        track(controller, gimbal, new Rect(1380, 300, 1580, 500), "AA55020102");
        track(controller, gimbal, new Rect(700, 300, 900, 500), "AA55020100");
        assertTrue(states.contains(BleCameraController.ConnectionState.SCANNING));
        controller.release();
    }
}
