/*
 * Drives LoginActivity against accounts made through ServerHelper. signIn fills the two fields and
 * clicks the button; the tests then wait for the activity to finish or for a field error to
 * appear. setUp clears the default shared preferences before each test, so the keep-login flag and
 * the stored device id hold only what the sign-in under test wrote. The partner test also goes
 * through the server API and StartActivity, to show that a partner named at sign-up ends up linked
 * to the inviter.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solletro.desire.common.AppServerMethods;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String email;

    @Before
    public void setUp() throws Exception {
        // newUser returns the new account's email, which the tests sign in with.
        email = ServerHelper.newUser(context, "login");
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    private LoginActivity signIn(String mail, String psw) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(mail);
        ((EditText) login.findViewById(R.id.password)).setText(psw);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    @Test
    public void goodCredentialsOpenHomeAndKeepLogin() throws Exception {
        LoginActivity login = signIn(email, "secret");
        ServerHelper.await(login::isFinishing);
        assertEquals(StartActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A successful sign-in stores the keep-login flag, and stores the email under deviceid.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_keeplogin", false));
        assertEquals(email, PreferenceManager.getDefaultSharedPreferences(context).getString("deviceid", ""));
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() throws Exception {
        LoginActivity login = signIn(email, "wrong");
        EditText psw = login.findViewById(R.id.password);
        // The error is set only after the server replies, so the test polls for it.
        ServerHelper.await(() -> psw.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), psw.getError().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void partnerNamedAtSignUpSignsInWithTheInvitesPasswordAndIsLinked() throws Exception {
        String carl = ServerHelper.newEmail("carl"), dora = ServerHelper.newEmail("dora");
        // register signs up the first address and names the second as partner. Loading the user
        // then shows that the partner has not installed the app yet.
        ServerHelper.register(context, carl, dora);
        DesireApp app = DesireApp.getInstance();
        ServerHelper.loadUser(context);
        assertFalse(app.partnerInstalledApp);
        // The value in myPassword after loading is the password the partner signs in with, both
        // here and later through ServerHelper.
        String psw = app.myPassword;
        LoginActivity login = signIn(dora, psw);
        ServerHelper.await(login::isFinishing);
        // Back as the inviter, the reloaded user now shows that the partner has the app.
        ServerHelper.signIn(context, carl, "secret");
        ServerHelper.loadUser(context);
        assertTrue(app.partnerInstalledApp);
        ServerHelper.call(l -> new AppServerMethods().sendDare(context, "Candle dinner", "text", "", "10", "101", "", "24", false, "", "", "", "", l));
        ServerHelper.signIn(context, dora, psw);
        // The partner opens directly on the received tab, which must hold the one dare the inviter
        // sent.
        StartActivity home = Robolectric.buildActivity(StartActivity.class, new Intent(context, StartActivity.class).putExtra("goToTab", 2)).setup().get();
        ListView received = home.findViewById(R.id.list_dares);
        ServerHelper.await(() -> received.getCount() == 1);
        // The greeting is hello_couple filled with "Partner" and with "Name of " followed by the
        // inviter's email.
        assertEquals(home.getString(R.string.hello_couple, "Partner", "Name of " + carl),
                ((TextView) home.findViewById(R.id.txt_couple)).getText().toString());
        // partnerInstalledApp is also true in the partner's own view of the couple.
        assertTrue(app.partnerInstalledApp);
    }

    @Test
    public void emptyFieldShowsError() {
        // The required-field error is set as soon as the button is clicked, with no server round
        // trip, so no await is needed.
        LoginActivity login = signIn("", "secret");
        assertEquals(login.getString(R.string.error_field_required),
                ((EditText) login.findViewById(R.id.email)).getError().toString());
    }
}
