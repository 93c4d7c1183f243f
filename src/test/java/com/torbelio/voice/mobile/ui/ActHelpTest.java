/*
 * Opens the help screen and taps its three rows in turn, checking which activity each tap started.
 * The FAQ row opens the web page with the FAQ title under key_basic, the feedback row opens the
 * feedback form, and the auto-feedback row opens the submit screen. That submit screen is then
 * built from its intent, and its submit button must be enabled at once.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torbelio.mike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help: the FAQ page, the feedback form and the automatic log feedback, ready to send. */
@RunWith(RobolectricTestRunner.class)
public class ActHelpTest {

    @Test
    public void rowsOpenTheFaqTheFeedbackFormAndTheAutoFeedback() throws InterruptedException {
        ActHelp help = Robolectric.buildActivity(ActHelp.class).setup().get();

        Thread.sleep(550); // BaseActivity drops starts within 500 ms of the last one
        help.findViewById(R.id.ll_faq).performClick();
        Intent faq = shadowOf(help).getNextStartedActivity();
        assertEquals(ActCommentWeb.class.getName(), faq.getComponent().getClassName());
        assertEquals(help.getString(R.string.str_setting_faq), faq.getStringExtra("key_basic"));

        // Each later tap needs the same gap, or its start is dropped and getNextStartedActivity
        // finds no intent.
        Thread.sleep(550);
        help.findViewById(R.id.ll_feedback).performClick();
        assertEquals(ActFeedBack.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        Thread.sleep(550);
        help.findViewById(R.id.auto_feedback).performClick();
        Intent auto = shadowOf(help).getNextStartedActivity();
        assertEquals(ActSubmitActivity.class.getName(), auto.getComponent().getClassName());
        ActSubmitActivity submit = Robolectric.buildActivity(ActSubmitActivity.class, auto).setup().get();
        // Enabled without any typing, unlike ActFeedBack's empty form.
        assertTrue(submit.findViewById(R.id.submit).isEnabled());
    }
}
