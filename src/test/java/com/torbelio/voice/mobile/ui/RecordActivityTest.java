package com.torbelio.voice.mobile.ui;

import static com.solvifen.standin.MicRig.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Range;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvifen.audiotest.FakeMediaStore;
import com.solvifen.audiotest.ToneAudioRecordShadow;
import com.solvifen.c.repository.RecordingRepository;
import com.solvifen.media.storage.StoragePaths;
import com.solvifen.peldetia.bean.FileBean;
import com.solvifen.peldetia.receiver.PhoneStateMonitor;
import com.solvifen.standin.MicRig;
import com.torbelio.mike.R;
import com.torbelio.tele.TeleprompterService;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.SeekBar;

import com.torbelio.cameraview.CameraRig;
import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.engine.orchestrator.EngineState;
import com.torbelio.cameraview.filter.ContrastFilter;
import com.torbelio.cameraview.filter.FilterGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;

    private MicRig rig;

    @Before
    public void start() {
        controller = MicRig.openRecordScreen();
        activity = controller.get();
        settle(2000);
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
        if (rig != null) {
            rig.close();
        }
    }

    /**
     * VLOG mode: the record button records through the camera and the mic; the stop ends as the newest file, with no
     * exception and no empty cover, though no first frame can be read. Robolectric's GL never draws, so no frame reaches
     * the encoder and the mp4 stays empty: the media shadow answers for the take's length as a device's decoder would.
     */
    @Test
    public void videoRecordingEndsInTheWorksList() {
        tap(R.id.img_vlog);
        assertTrue(activity.isRecording());
        assertTrue(((CameraView) activity.findViewById(R.id.gl_surface_view)).getEngine().isTakingVideo());
        String take = new File(StoragePaths.videoDir).listFiles()[0].getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(take)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        tap(R.id.img_vlog);
        assertFalse(activity.isRecording());
        settle(3000);
        FileBean newest = RecordingRepository.getInstance().findFirstValid();
        assertNotNull(newest);
        assertTrue(newest.isVideo());
        assertFalse(new File(newest.getCoverPath()).exists());
    }

    /** When the camera ends a VLOG take, the take is registered in the phone's video media store. */
    @Test
    public void videoTakeIsSavedToTheMediaStore() {
        tap(R.id.img_vlog);
        File take = new File(StoragePaths.videoDir).listFiles()[0];
        tap(R.id.img_vlog);
        settle(3000);
        ShadowContentResolver.InsertStatement insert = null;
        for (ShadowContentResolver.InsertStatement statement
                : Shadows.shadowOf(activity.getContentResolver()).getInsertStatements()) {
            if (statement.getUri().equals(Uri.parse("content://media/external/video/media"))) {
                insert = statement;
            }
        }
        assertNotNull(insert);
        assertEquals(take.getPath(), insert.getContentValues().getAsString(MediaStore.Video.VideoColumns.DATA));
        assertEquals(take.getName(), insert.getContentValues().getAsString(MediaStore.Video.VideoColumns.DISPLAY_NAME));
    }

    /** The lens button turns the camera round. */
    @Test
    public void switchingTheLensChangesTheCamera() {
        CameraView camera = activity.findViewById(R.id.gl_surface_view);
        CameraFacing before = camera.getFacing()[0];
        tap(R.id.fl_record_top_swap);
        assertNotEquals(before, camera.getFacing()[0]);
    }

    /** Switching to RECORD mode closes the camera; switching back to VLOG opens it again (bound: Robolectric gives no preview surface). */
    @Test
    public void switchingTheModeClosesAndReopensTheCamera() {
        CameraView camera = activity.findViewById(R.id.gl_surface_view);
        assertEquals(EngineState.BIND, camera.getEngine().getState());
        tap(R.id.img_audio_record);
        assertEquals(EngineState.OFF, camera.getEngine().getState());
        tap(R.id.img_vlog);
        assertEquals(EngineState.BIND, camera.getEngine().getState());
    }

    /**
     * RECORD mode: the audio button records the phone mic's tone into an AAC file (the default format) through the host's
     * codec; the stop ends as the newest file, not empty, and the thumbnail.
     */
    @Test
    @Config(shadows = ToneAudioRecordShadow.class)
    public void audioRecordingEndsInTheWorksListAndTheThumbnail() {
        // The repository is a process-wide singleton: recordings of earlier tests are removed.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        for (FileBean old : RecordingRepository.getInstance().queryAll()) {
            RecordingRepository.getInstance().deleteRecording(old.getId());
        }
        tap(R.id.img_audio_record);
        tap(R.id.img_audio_record);
        assertTrue(activity.isRecording());
        // As for the video take: the media shadow answers for the file's length as a device's decoder would.
        String take = new File(StoragePaths.audioDir).listFiles()[0].getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(take)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        tap(R.id.img_audio_record);
        assertFalse(activity.isRecording());
        settle(3000);
        FileBean newest = RecordingRepository.getInstance().findFirstValid();
        assertNotNull(newest);
        assertFalse(newest.isVideo());
        assertTrue(newest.getFilePath().endsWith(".aac"));
        assertTrue(new File(newest.getFilePath()).length() > 0);
        ImageView thumbnail = activity.findViewById(R.id.thumbnail);
        assertEquals(R.mipmap.icon_audio_thumbnail, Shadows.shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
    }

    /** A call coming in, told by the phone-state broadcast, stops the recording. */
    @Test
    public void aCallStopsTheRecording() {
        tap(R.id.img_audio_record);
        tap(R.id.img_audio_record);
        assertTrue(activity.isRecording());
        ShadowTelephonyManager phone = Shadows.shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        settle(1000);
        assertFalse(activity.isRecording());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * The phone's storage, a 320 MB volume, filling up while recording stops the recording through the app's own
     * free-space check (mounting the volume takes root, as the test machines give).
     */
    @Test
    public void lowStorageStopsTheRecording() throws Exception {
        File volume = Files.createTempDirectory("phone-storage").toFile();
        run("mount", "-t", "tmpfs", "-o", "size=320m", "tmpfs", volume.getPath());
        try {
            ShadowEnvironment.setExternalStoragePublicDirectory(volume.toPath());
            tap(R.id.img_audio_record);
            tap(R.id.img_audio_record);
            assertTrue(activity.isRecording());
            try (FileOutputStream other = new FileOutputStream(new File(volume, "other app's data"))) {
                byte[] mb = new byte[1024 * 1024];
                for (int i = 0; i < 240; i++) {
                    other.write(mb);
                }
            }
            // The app looks every 20 s.
            for (int i = 0; i < 25 && activity.isRecording(); i++) {
                settle(1000);
            }
            assertFalse(activity.isRecording());
            // The user is told why the take stopped.
            TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
            assertEquals(activity.getString(R.string.str_tip_usable_space_audio), tip.getText().toString());
        } finally {
            run("umount", "-l", volume.getPath());
        }
    }

    private static void run(String... command) throws Exception {
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** A filter picked in the filter panel and a beauty level reach the camera view. */
    @Test
    public void filterAndBeautyReachTheCamera() {
        tap(R.id.ll_control_third);
        pickFilter(1);
        CameraView camera = activity.findViewById(R.id.gl_surface_view);
        assertTrue(((FilterGroup) camera.getFilter()).getFilters().get(0) instanceof ContrastFilter);

        ((SeekBar) activity.findViewById(R.id.sb_beauty_buffing)).setProgress(50);
        assertEquals(0.405f, camera.getBeautyFilter().getParams().getWhiteness(), 0.001f);
    }

    /**
     * A resolution picked in the camera settings asks the camera for the blurred snapshot under which the size changes
     * (Robolectric's GL never draws, so that snapshot and the size change in its callback never come); a frame rate
     * picked there reaches the camera's requests.
     */
    @Test
    public void cameraSettingsReachTheCamera() {
        tap(R.id.fl_record_bottom_settings);
        CameraView camera = activity.findViewById(R.id.gl_surface_view);
        activity.findViewById(R.id.tv_record_resolution_540P).performClick();
        assertTrue(camera.isBlurring());
        settle(2000);
        tap(R.id.tv_record_frame_rate_25);
        assertEquals(new Range<>(25, 25), CameraRig.sessions(camera).get(0).getRequestBuilder().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    /** The teleprompter switch starts its service once drawing over apps is allowed. */
    @Test
    public void teleprompterSwitchStartsItsService() {
        ShadowSettings.setCanDrawOverlays(true);
        tap(R.id.ll_control_first);
        Intent started = Shadows.shadowOf(activity).getNextStartedService();
        assertEquals(TeleprompterService.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Rotation swaps in the landscape layout, and its new camera view keeps the chosen filter; after rotating back the
     * camera is open again (bound: Robolectric gives no preview surface).
     */
    @Test
    public void rotationKeepsTheFilterAndReopensTheCamera() {
        tap(R.id.ll_control_third);
        pickFilter(1);
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        settle(1000);
        LinearLayout bottom = activity.findViewById(R.id.fl_bottom);
        assertEquals(LinearLayout.HORIZONTAL, bottom.getOrientation());
        CameraView camera = activity.findViewById(R.id.gl_surface_view);
        assertTrue(((FilterGroup) camera.getFilter()).getFilters().get(0) instanceof ContrastFilter);

        Configuration port = new Configuration(land);
        port.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(port);
        settle(1000);
        camera = activity.findViewById(R.id.gl_surface_view);
        assertEquals(EngineState.BIND, camera.getEngine().getState());
    }

    /** Music the mic reports playing, while the phone plays it, shows the record screen's music progress. */
    @Test
    public void musicOnTheMicShowsTheMusicProgress() {
        rig = new MicRig().connect();
        Shadows.shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        View progress = activity.findViewById(R.id.iv_play_music);
        rig.mic.setMusicPlaying(true);
        rig.await(() -> progress.getVisibility() == View.VISIBLE, "the music progress");
        rig.mic.setMusicPlaying(false);
        rig.await(() -> progress.getVisibility() == View.GONE, "the music progress to go");
    }

    private void pickFilter(int position) {
        RecyclerView list = activity.findViewById(R.id.filter_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        settle(2000);
    }
}
