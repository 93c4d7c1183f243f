/*
 * Points the mail library's outbox at a temporary folder through the zemail.outbox system
 * property, then drives the feedback form. The submit button must follow the text box, staying
 * disabled while it is empty, and nothing may reach the outbox before a send. After a send the
 * test waits for the success toast and decodes every base64 MIME part of the single mail written.
 * It then checks that the message, the log's first line and the log's attachment filename are all
 * in it.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;

import com.android.zemaillib.ZMailManager;
import com.torbelio.library.utils.NetTestSupport;
import com.torbelio.mike.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Feedback by mail: the message goes to the outbox with the app's log; an empty one cannot be sent. */
@RunWith(RobolectricTestRunner.class)
public class ActFeedBackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Clears the property so the temporary folder is not used by later tests in the same JVM.
        System.clearProperty("zemail.outbox");
    }

    @Test
    public void messageWithTheAppLogGoesToTheOutboxAndAnEmptyOneIsRefused() throws Exception {
        File outbox = tmp.newFolder("outbox");
        System.setProperty("zemail.outbox", outbox.getPath());
        ActFeedBack feedback = Robolectric.buildActivity(ActFeedBack.class).setup().get();
        EditText content = feedback.findViewById(R.id.feedback_content);

        assertFalse(feedback.findViewById(R.id.submit).isEnabled());
        content.setText("The mike drops out");
        assertTrue(feedback.findViewById(R.id.submit).isEnabled());
        content.setText("");
        assertFalse(feedback.findViewById(R.id.submit).isEnabled());
        // Checks through ZMailManager's own outbox lookup that typing and clearing the text sent
        // nothing.
        assertEquals(0, ZMailManager.getOutboxDir().list().length);

        content.setText("The mike drops out");
        feedback.findViewById(R.id.submit).performClick();
        // The send finishes later, so the test polls until the latest toast is the success string.
        NetTestSupport.await(() -> feedback.getString(R.string.str_feedback_summit_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, outbox.list().length);
        String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        StringBuilder decoded = new StringBuilder();
        // Lazily captures each base64 body, from the blank line after its headers to the next
        // boundary, across CRLF-wrapped lines; the MIME decoder then skips those line breaks.
        Matcher part = Pattern.compile("base64\r\n\r\n([A-Za-z0-9+/=\r\n]+?)\r\n--").matcher(mail);
        while (part.find()) {
            decoded.append(new String(Base64.getMimeDecoder().decode(part.group(1)), StandardCharsets.UTF_8));
        }
        // the app's own log, written by its Logger since the start
        File log = new File(Environment.getExternalStorageDirectory(), "SmartMike/log/SmartMike+_log.txt");
        // The log's first line was already written before the send, so it must be in the
        // attachment even if more lines were appended later.
        String firstLine = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).get(0);
        assertTrue(mail.contains("filename=\"SmartMike+_log.txt\""));
        assertTrue(decoded.toString().contains("The mike drops out"));
        assertTrue(decoded.toString().contains(firstLine));
    }
}
