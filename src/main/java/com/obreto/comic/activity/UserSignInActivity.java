/*
 * Collects an email and password and posts them to the server's sign-in endpoint. On success it
 * stores the returned user id under currentUserId and closes itself. signIn disables the button
 * and shows a progress dialog, and signInCallback undoes both and reads the JSON reply. onResume
 * also closes the screen whenever an id is already stored, for instance after the sign-up screen
 * stored one. Two more buttons lead to the forgot-password and sign-up screens.
 */
package com.obreto.comic.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;

public class UserSignInActivity extends BaseActivity {

    public Button signInButton;
    public EditText emailText;
    public EditText passwordText;
    /**
     * Created in signIn and dismissed in signInCallback, so the callback relies on signIn having
     * run first.
     */
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout view = linearLayout();

        Toolbar toolbar = toolbar();
        toolbar.setTitle("登录");
        view.addView(toolbar);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        view.addView(scrollView);

        LinearLayout scrollLayout = new LinearLayout(this);
        scrollLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollLayout);

        emailText = new EditText(this);
        emailText.setHint("邮箱");
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        scrollLayout.addView(emailText);

        passwordText = new EditText(this);
        passwordText.setHint("密码");
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordText.setTransformationMethod(new PasswordTransformationMethod());
        scrollLayout.addView(passwordText);

        signInButton = new Button(this);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn();
            }
        });
        signInButton.setText("登录");
        scrollLayout.addView(signInButton);

        // The activity is captured under a final name so the click listeners below can pass it to
        // Intent.
        final Context activity = this;
        Button forgotPasswordButton = new Button(this);
        forgotPasswordButton.setBackgroundColor(Color.TRANSPARENT);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(activity, UserForgotPasswordActivity.class));
            }
        });
        forgotPasswordButton.setText("忘记密码");
        scrollLayout.addView(forgotPasswordButton);

        Button signUpButton = new Button(this);
        signUpButton.setBackgroundColor(Color.TRANSPARENT);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(activity, UserSignUpActivity.class));
            }
        });
        signUpButton.setText("注册");
        scrollLayout.addView(signUpButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any screen reached from here that stores a user id, such as sign-up, makes this one
        // close when the user returns to it.
        if (Prefs.contains("currentUserId")) {
            finish();
        }
    }

    public void signIn() {
        // The button doubles as a busy flag: while it is disabled, further taps do nothing until
        // the reply arrives.
        if (signInButton.isEnabled()) {
            signInButton.setEnabled(false);
            progressDialog = ProgressDialog.show(this, "", "");
            // Fields are sent as form parameters nested under user, as user[email] and
            // user[password].
            Ion.with(this).load("POST", baseURL() + "/users/sign_in.json").setBodyParameter("user[email]", emailText.getText().toString()).setBodyParameter("user[password]", passwordText.getText().toString()).asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    try {
                        signInCallback(result);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        toast("网络错误");
                    }
                }
            });
        }
    }

    public void signInCallback(String result) throws Exception {
        // Re-enabled before parsing, so a body that isn't JSON (the exception is caught by the
        // caller, which shows 网络错误) doesn't leave the button stuck.
        signInButton.setEnabled(true);
        progressDialog.dismiss();
        if (result == null) {
            toast("网络错误");
        } else {
            JSONObject jsonObject = new JSONObject(result);
            // A reply with an error key is a rejected sign-in. Its message is shown as is and the
            // user stays on the form.
            if (jsonObject.has("error")) {
                toast(jsonObject.getString("error"));
            } else {
                // The stored id is what the other screens test for sign-in; finishing returns to
                // the screen that opened this one.
                Prefs.putInt("currentUserId", jsonObject.getInt("id"));
                finish();
            }
        }
    }
}
