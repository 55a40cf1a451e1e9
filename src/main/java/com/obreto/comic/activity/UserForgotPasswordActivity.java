/*
 * Sends a password-reset request for the entered email and reports the server's answer.
 * forgotPassword disables the button, shows a progress dialog kept in a field, and posts the
 * email. forgotPasswordCallback re-enables the button and dismisses that dialog. It then either
 * confirms with a dialog whose OK closes the activity, or shows the first email error or a generic
 * message. The button's enabled state is what blocks a second request while one is pending.
 */
package com.obreto.comic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;

public class UserForgotPasswordActivity extends BaseActivity {
    public EditText emailText;
    /**
     * Set in forgotPassword and dismissed in the callback, which expects it to be non-null.
     */
    public ProgressDialog progressDialog;
    public Button forgotButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout linearLayout = linearLayout();

        {
            Toolbar toolbar = toolbar();
            toolbar.setTitle("重设密码");
            linearLayout.addView(toolbar);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        linearLayout.addView(scrollView);

        LinearLayout scrollLayout = new LinearLayout(this);
        scrollLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollLayout);

        emailText = new EditText(this);
        emailText.setHint("邮箱");
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailText.setSelectAllOnFocus(true);
        scrollLayout.addView(emailText);

        forgotButton = new Button(this);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPassword();
            }
        });
        forgotButton.setText("发送");
        scrollLayout.addView(forgotButton);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A stored user id means someone is already signed in, so the screen closes on resume.
        if (Prefs.contains("currentUserId")) {
            finish();
        }
    }

    public void forgotPassword() {
        // Taps while the button is disabled do nothing, so only one request is in flight.
        if (forgotButton.isEnabled()) {
            forgotButton.setEnabled(false);

            progressDialog = ProgressDialog.show(this, "", "");

            Ion.with(UserForgotPasswordActivity.this)
                    .load("POST", baseURL() + "/users/password.json")
                    .setBodyParameter("user[email]", emailText.getText().toString())
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            try {
                                forgotPasswordCallback(result);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                toast("网络错误");
                            }
                        }
                    });
        }
    }

    public void forgotPasswordCallback(String result) throws Exception {
        // Re-enabled before parsing, so a JSON exception (the caller shows 网络错误) still leaves
        // the button usable for a retry.
        forgotButton.setEnabled(true);
        progressDialog.dismiss();

        if (result == null) {
            toast("网络错误");
        } else {
            JSONObject jsonObject = new JSONObject(result);

            // Any response without an errors key counts as success, whatever else it holds.
            if (!jsonObject.has("errors")) {
                new AlertDialog.Builder(this)
                        .setTitle("请按邮件提示重设密码")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The activity closes only when OK is pressed, not when the dialog
                                // first appears.
                                finish();
                            }
                        })
                        .create()
                        .show();
            } else {
                JSONObject errors = jsonObject.getJSONObject("errors");

                // Only the first email message is shown, prefixed with the field label. An errors
                // object that has no email messages gets the generic toast instead.
                if (errors.has("email") && errors.getJSONArray("email").length() > 0) {
                    toast("邮箱" + errors.getJSONArray("email").getString(0));
                    emailText.requestFocus();
                } else {
                    toast("参数错误");
                }
            }
        }
    }
}
