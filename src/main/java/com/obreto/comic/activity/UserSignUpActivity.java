/*
 * Collects an email, password and name and posts them to the server's user creation endpoint. On
 * success it stores the new user id under currentUserId and closes itself. signUp and
 * signUpCallback use the button's enabled state and the progress dialog as a shared busy marker.
 * When the server reports errors, the user is pointed at the first faulty field, but an email
 * already in use instead offers to go back and sign in. onResume closes the screen if an id is
 * already stored.
 */
package com.obreto.comic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class UserSignUpActivity extends BaseActivity {

    public Button signUpButton;
    public EditText emailText;
    public EditText passwordText;
    public EditText nameText;
    /**
     * Assigned in signUp before the request and dismissed in signUpCallback.
     */
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout view = linearLayout();

        Toolbar toolbar = toolbar();
        toolbar.setTitle("注册");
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
        // Select-all on focus means the requestFocus calls after an error highlight the old text,
        // so typing replaces it; the password and name fields do the same.
        emailText.setSelectAllOnFocus(true);
        scrollLayout.addView(emailText);

        passwordText = new EditText(this);
        passwordText.setHint("密码");
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordText.setSelectAllOnFocus(true);
        passwordText.setTransformationMethod(new PasswordTransformationMethod());
        scrollLayout.addView(passwordText);

        nameText = new EditText(this);
        nameText.setHint("名字");
        nameText.setSelectAllOnFocus(true);
        scrollLayout.addView(nameText);

        signUpButton = new Button(this);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signUp();
            }
        });
        signUpButton.setText("注册");
        scrollLayout.addView(signUpButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A stored id means a user is already signed in, so the screen closes on any return to it.
        if (Prefs.contains("currentUserId")) {
            finish();
        }
    }

    /**
     * The disabled button blocks double submits until signUpCallback re-enables it.
     */
    public void signUp() {
        if (signUpButton.isEnabled()) {
            signUpButton.setEnabled(false);
            progressDialog = ProgressDialog.show(this, "", "");
            // Sends the three fields as form parameters user[email], user[password] and
            // user[name].
            Ion.with(this).load("POST", baseURL() + "/users.json").setBodyParameter("user[email]", emailText.getText().toString()).setBodyParameter("user[password]", passwordText.getText().toString()).setBodyParameter("user[name]", nameText.getText().toString()).asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    try {
                        signUpCallback(result);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        toast("网络错误");
                    }
                }
            });
        }
    }

    /**
     * Handles the sign-up response. "errors" maps each field to an array of messages. Only the
     * first message of the first failing field is shown, checked in the order email, password,
     * name.
     */
    public void signUpCallback(String result) throws Exception {
        signUpButton.setEnabled(true);
        progressDialog.dismiss();
        if (result == null) {
            toast("网络错误");
        } else {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("errors")) {
                JSONObject errors = jsonObject.getJSONObject("errors");
                if (errors.has("email") && errors.getJSONArray("email").length() > 0) {
                    String message = errors.getJSONArray("email").getString(0);
                    // This exact server message is the only one matched by content. It gets a
                    // dialog instead of a toast, and choosing 登录 finishes this screen to return to
                    // the one that opened it.
                    if (message.equals("已经被使用")) {
                        new AlertDialog.Builder(this).setNegativeButton("取消", null).setPositiveButton("登录", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setTitle("邮箱已经注册，是否登录？").create().show();
                    } else {
                        // The message is shown with the field's label in front, then focus moves
                        // to that field so it can be corrected. The password and name branches
                        // below do the same.
                        toast("邮箱" + message);
                        emailText.requestFocus();
                    }
                } else if (errors.has("password") && errors.getJSONArray("password").length() > 0) {
                    String message = errors.getJSONArray("password").getString(0);
                    toast("密码" + message);
                    passwordText.requestFocus();
                } else if (errors.has("name") && errors.getJSONArray("name").length() > 0) {
                    String message = errors.getJSONArray("name").getString(0);
                    toast("名字" + message);
                    nameText.requestFocus();
                } else {
                    // Reached when errors exists but none of the three fields has a message, such
                    // as an errors object keyed only by some other field.
                    toast("参数错误");
                }
            } else {
                // A reply without errors counts as success and must contain an id. Otherwise
                // getInt throws and the caller shows 网络错误.
                Prefs.putInt("currentUserId", jsonObject.getInt("id"));
                finish();
            }
        }
    }
}
