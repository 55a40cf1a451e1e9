/*
 * Robolectric tests for the sign-in screen against the in-memory server. They check that its links
 * open the forgot-password and sign-up screens. They also check that a server error and a failed
 * connection each produce a toast, and that a good sign-in stores the user id and closes the
 * screen. The tests treat the sign-in button becoming enabled again as the sign that a request has
 * finished.
 */
package com.obreto.comic;

import android.view.View;
import android.widget.Button;

import com.obreto.comic.activity.UserForgotPasswordActivity;
import com.obreto.comic.activity.UserSignInActivity;
import com.obreto.comic.activity.UserSignUpActivity;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class UserSignInActivityTest extends AppCase {
    UserSignInActivity signIn;

    void submit(String email, String password) {
        signIn.emailText.setText(email);
        signIn.passwordText.setText(password);
        signIn.signInButton.performClick();
    }

    /**
     * Clicks every Button whose text matches, skipping other views with that text. It then returns
     * the class of the next started activity still queued.
     */
    String opens(String button) {
        ArrayList<View> found = new ArrayList<>();
        signIn.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view instanceof Button) view.performClick();
        return shadowOf(signIn).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheServersErrorThenSignsInAndCloses() throws Exception {
        signIn = Robolectric.buildActivity(UserSignInActivity.class).setup().get();
        assertEquals(UserForgotPasswordActivity.class.getName(), opens("忘记密码"));
        assertEquals(UserSignUpActivity.class.getName(), opens("注册"));

        submit("reader@mail.example", "wrong");
        until(() -> signIn.signInButton.isEnabled());
        // The server answers a wrong password with 401 and the error 邮箱或密码错误, and the toast must
        // show that exact text.
        assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());

        submit("reader@mail.example", "secret123");
        until(signIn::isFinishing);
        assertEquals(1, Prefs.getInt("currentUserId", 0));
    }

    @Test
    public void aSecondTapWhileWaitingSendsNothingAndAFailedRequestSaysNetworkError() throws Exception {
        signIn = Robolectric.buildActivity(UserSignInActivity.class).setup().get();
        submit("reader@mail.example", "wrong");
        // This second tap comes before the first reply arrives, so the server's log must hold only
        // one sign_in call.
        signIn.signInButton.performClick();
        until(() -> signIn.signInButton.isEnabled());
        assertEquals(1, requests("sign_in").size());

        // With the server stopped, the request fails outright. The screen must show 网络错误 and store
        // no user id.
        server.stop();
        signIn.signInButton.performClick();
        until(() -> signIn.signInButton.isEnabled());
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.contains("currentUserId"));
    }
}
