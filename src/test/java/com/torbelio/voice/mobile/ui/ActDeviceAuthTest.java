/*
 * Drives the record screen under Robolectric against a local server started in a temporary folder,
 * with a TelephonyManager shadow that reports one SIM, and checks that the mic's serial makes the
 * screen start ActDeviceAuth for a result. setUp tees System.out into a buffer so the verification
 * code the server prints can be read back. tearDown restores the stream, stops the server and
 * takes down the screen and the rig, so each test must assign both screen and rig before it ends.
 * The second test types a wrong code and then the printed one, checking first the refusal tip,
 * then the OK result and the still-empty stored region.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.solvifen.standin.MicRig;
import com.solvifen.swiss.core.SwissDeviceManager;
import com.torbelio.library.utils.AuthUtil;
import com.torbelio.library.utils.NetTestSupport;
import com.torbelio.mike.R;
import com.torbelio.voice.recording.PermissionUtil;
import com.torbelio.voice.recording.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.AppServer;

/** Phone/SMS device authorisation against the server stand-in, as the mic's serial asks for it on the record screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActDeviceAuthTest.ChinaSim.class)
public class ActDeviceAuthTest {

    /** One SIM of a Chinese operator (MCC 460), as AppNetUtil.getSimOperatorCodes reads it. */
    @Implements(TelephonyManager.class)
    public static class ChinaSim extends ShadowTelephonyManager {
        /**
         * Answers the same for any subscription id, so every slot the code asks about looks like
         * this one SIM.
         */
        @Implementation
        protected String getSubscriberId(int subId) {
            return "460001234567890";
        }

        /**
         * The numeric operator code starts with the same three digits as the subscriber id above,
         * so both readings agree on the country code.
         */
        @Implementation
        protected String getSimOperatorNumeric(int subId) {
            return "46000";
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    /**
     * Collects every byte written to System.out during a test; the auth test searches it for the
     * six-digit code the server prints.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The real System.out, kept so the tee can forward to it and tearDown can put it back.
     */
    private PrintStream out;
    private ActivityController<RecordActivity> screen;
    private MicRig rig;

    @Before
    public void setUp() throws Exception {
        server = NetTestSupport.startServer(tmp.newFolder("server"));
        out = System.out;
        // Each byte goes both to the real console and to the buffer, so output still shows while
        // the test can read it.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
        NetTestSupport.stopServer(server);
        // Takes the activity through its remaining lifecycle; both tests set screen and rig, and
        // these calls need them set.
        screen.pause().stop().destroy();
        rig.close();
    }

    /** The usual start: the mic is paired and on before the app, so it links (and tells its serial) before any screen. */
    @Test
    public void aMicOnBeforeTheAppStartsIsCheckedOnTheRecordScreen() {
        rig = new MicRig();
        // Waits until device slot 0 reports a non-empty serial, so the mic is linked before the
        // launcher activity is built.
        rig.await(() -> !SwissDeviceManager.getInstance().getSn(0).isEmpty(), "the mic's serial");
        Application app = RuntimeEnvironment.getApplication();
        // Granting the permissions up front lets the intro's tap go straight to the record screen
        // instead of asking for them.
        shadowOf(app).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        ActIndextPage intro = Robolectric.buildActivity(ActIndextPage.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        intro.findViewById(R.id.fl_next).performClick();
        // Opens the record screen from the intent the intro started, as a user tapping through
        // would.
        screen = MicRig.openRecordScreen(shadowOf(intro).getNextStartedActivity());
        // peek leaves the request queued, so the get call below still finds it.
        rig.await(() -> shadowOf(screen.get()).peekNextStartedActivityForResult() != null, "the auth screen");
        assertEquals(ActDeviceAuth.class.getName(),
                shadowOf(screen.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void connectingTheMicOpensTheAuthWhoseRightCodeStillStoresNoRegion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fixes the phone's ANDROID_ID so the serial the screen sends on start is a known one.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        screen = MicRig.openRecordScreen();
        // The server refuses the phone's serial on the screen's start; the mic's serial then asks for the auth.
        NetTestSupport.await(() -> PreferenceUtils.getDefaultBoolean(AuthUtil.SERIAL_ERROR_KEY, false));
        // Creating the rig only after the refusal flag is set ties the auth request to the mic
        // connecting later.
        rig = new MicRig();
        rig.await(() -> shadowOf(screen.get()).peekNextStartedActivityForResult() != null, "the auth screen");
        Intent asked = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(ActDeviceAuth.class.getName(), asked.getComponent().getClassName());

        ActDeviceAuth auth = Robolectric.buildActivity(ActDeviceAuth.class, asked).setup().get();
        TextView tip = auth.findViewById(R.id.tv_tip_auth);
        EditText code = auth.findViewById(R.id.input_verification_code);

        ((EditText) auth.findViewById(R.id.input_phone_num)).setText("13800000000");
        auth.findViewById(R.id.btn_get_verification_code).performClick();
        // The server prints the code it sends; the group captures its six digits.
        Pattern printedCode = Pattern.compile("verification code (\\d{6})");
        // Also waits until AuthUtil.responseBean is set, so both the printed code and the stored
        // response are in place before any code is typed.
        NetTestSupport.await(() -> printedCode.matcher(printed.toString()).find() && AuthUtil.responseBean != null);
        Matcher m = printedCode.matcher(printed.toString());
        assertTrue(m.find());
        String right = m.group(1);

        // Picks a code that surely differs from the right one: 111111 when the right one is
        // 000000, else 000000.
        code.setText(right.equals("000000") ? "111111" : "000000");
        auth.findViewById(R.id.btn_auth_next).performClick();
        String refused = auth.getString(R.string.str_get_verification_code_error);
        // A wrong code shows the error string in the tip view and leaves the screen open.
        NetTestSupport.await(() -> refused.equals(tip.getText().toString()));
        assertTrue(!auth.isFinishing());

        code.setText(right);
        auth.findViewById(R.id.btn_auth_next).performClick();
        // The right code finishes the screen, and its result must be RESULT_OK.
        NetTestSupport.await(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // Without the native key the verified region is not stored, so BaseActivity.snCheck asks again.
        assertTrue(TextUtils.isEmpty(AuthUtil.loadLocalAuth(context).getMcc()));
    }
}
