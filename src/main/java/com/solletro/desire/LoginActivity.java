/*
 * Checks that both fields are filled and stores them in the default shared preferences. It then
 * sends the login request while a spinner replaces the button. Its reply has three outcomes: a
 * connection error toast, a wrong-password error on the field, or opening StartActivity and
 * closing this screen.
 */
package com.solletro.desire;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solletro.desire.common.AppServerMethods;

/**
 * Sign-in with e-mail and password. The credentials are stored where SplashScreen and XMLParser
 * read them, with keep-login on, and the home screen opens once the server accepts them.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
        setContentView(R.layout.activity_login);
    }

    public void signIn(View v) {
        EditText emailView = findViewById(R.id.email);
        EditText passwordView = findViewById(R.id.password);
        String email = emailView.getText().toString().trim();
        String password = passwordView.getText().toString().trim();
        // Both values were trimmed first, so input made only of spaces counts as empty. Only the
        // first empty field gets the error and the focus.
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_field_required));
            emailView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            passwordView.requestFocus();
            return;
        }
        // The email goes under the "deviceid" key. These values are written before the request is
        // sent and stay stored even when the server rejects them. commit writes them at once
        // rather than in the background.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString("deviceid", email)
                .putString("key_psw", password)
                .putBoolean("key_keeplogin", true)
                .commit();
        final View button = findViewById(R.id.sign_in_button);
        final View loading = findViewById(R.id.loading);
        // The button is hidden for as long as the request runs, so it can't be tapped a second
        // time.
        button.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        // Only the password is passed here.
        new AppServerMethods().doLogin(getApplicationContext(), password, new AppServerMethods.OnFinishListener() {
            @Override
            public void onData(boolean success, String xml) {
                loading.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                if (!success) {
                    Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
                } else if (xml.contains("response=\"nok\"")) {
                    passwordView.setError(getString(R.string.error_incorrect_password));
                    passwordView.requestFocus();
                } else {
                    startActivity(new Intent(getApplicationContext(), StartActivity.class));
                    // finish removes the login screen, so Back from StartActivity does not return
                    // here.
                    finish();
                }
            }
        });
    }
}
