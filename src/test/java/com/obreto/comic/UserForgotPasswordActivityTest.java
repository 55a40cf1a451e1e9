/*
 * Tests the password reset screen against the stub server, which knows one reader's address. An
 * unknown address gets a toast, a known one a dialog whose positive button closes the screen. The
 * screen closes at once when a user id is already stored in Prefs.
 */
package com.obreto.comic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;

import com.obreto.comic.activity.UserForgotPasswordActivity;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserForgotPasswordActivityTest extends AppCase {
    @Test
    public void sendsTheMailForAKnownEmailAndSaysWhatIsWrongOtherwise() throws Exception {
        UserForgotPasswordActivity reset = Robolectric.buildActivity(UserForgotPasswordActivity.class).setup().get();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, reset.emailText.getInputType());
        reset.emailText.setText("nobody@mail.example");
        reset.forgotButton.performClick();
        // The button is disabled while the request runs; waiting for it to be enabled again waits
        // for the answer.
        until(() -> reset.forgotButton.isEnabled());
        assertEquals("邮箱没有找到", ShadowToast.getTextOfLatestToast());

        reset.emailText.setText("reader@mail.example");
        reset.forgotButton.performClick();
        until(() -> reset.forgotButton.isEnabled());
        // For a known address a dialog appears and the screen stays open until its positive button
        // is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请按邮件提示重设密码", shadowOf(dialog).getTitle());
        assertFalse(reset.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(reset::isFinishing);
    }

    @Test
    public void closesWhenSomeoneIsSignedIn() {
        // A stored currentUserId marks someone as signed in, so the screen finishes during setup.
        Prefs.putInt("currentUserId", 1);
        assertTrue(Robolectric.buildActivity(UserForgotPasswordActivity.class).setup().get().isFinishing());
    }
}
