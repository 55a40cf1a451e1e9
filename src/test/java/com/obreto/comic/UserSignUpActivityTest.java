/*
 * Robolectric tests for the sign-up screen against the in-memory server, which checks email,
 * password and name and signs a new user in. submit fills the three fields, taps sign up and waits
 * until the button is enabled again. Each check therefore reads the state after the reply.
 */
package com.obreto.comic;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obreto.comic.activity.UserSignInActivity;
import com.obreto.comic.activity.UserSignUpActivity;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserSignUpActivityTest extends AppCase {
    UserSignUpActivity signUp;

    void submit(String email, String password, String name) throws InterruptedException {
        signUp.emailText.setText(email);
        signUp.passwordText.setText(password);
        signUp.nameText.setText(name);
        signUp.signUpButton.performClick();
        until(() -> signUp.signUpButton.isEnabled());
    }

    @Test
    public void signsUpFromSignInAndBothClose() throws Exception {
        // The sign-in screen is paused while sign-up runs in front of it. After sign-up saves a
        // user id, resuming sign-in must make it finish too.
        ActivityController<UserSignInActivity> signIn = Robolectric.buildActivity(UserSignInActivity.class).setup();
        signUp = start(new android.content.Intent(signIn.get(), UserSignUpActivity.class));
        signIn.pause();
        submit("new@mail.example", "secret123", "新读者");
        assertTrue(signUp.isFinishing());
        // The server gives a new user the id users.size() + 1. With one user in the data that id
        // is 2, stored at index 1.
        assertEquals(2, Prefs.getInt("currentUserId", 0));
        assertEquals("new@mail.example", server.users.get(1).getAsJsonObject().get("email").getAsString());
        signIn.resume();
        assertTrue(signIn.get().isFinishing());
    }

    @Test
    public void theFirstFieldErrorWinsAndATakenEmailOffersSignIn() throws Exception {
        signUp = Robolectric.buildActivity(UserSignUpActivity.class).setup().get();
        // All three fields are empty, yet only the email message shows and the email field takes
        // focus. The server checks email, then password, then name, and adds its errors in that
        // order.
        submit("", "", "");
        assertEquals("邮箱不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(signUp.emailText.hasFocus());
        // "short" has 5 characters, under the server's minimum of 6.
        submit("new@mail.example", "short", "");
        assertEquals("密码太短（最少 6 个字符）", ShadowToast.getTextOfLatestToast());
        assertTrue(signUp.passwordText.hasFocus());
        submit("new@mail.example", "secret123", "");
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(signUp.nameText.hasFocus());

        submit("reader@mail.example", "secret123", "读者");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("邮箱已经注册，是否登录？", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(signUp::isFinishing);
        assertEquals(1, server.users.size());
    }
}
