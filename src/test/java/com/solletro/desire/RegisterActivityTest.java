/*
 * Checks RegisterActivity's form in three cases. Local validation puts an error on each bad field
 * and starts no screen. A valid form registers at the server, then finishes and opens
 * StartActivity. Server refusals appear as toasts when the e-mail is taken or the named partner is
 * already linked. fill types every field, checks fixed gender radios and taps register; each test
 * gets a new screen.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private RegisterActivity register;

    @Before
    public void setUp() throws Exception {
        // Tests here register through the form, not newUser, so the server is started directly.
        ServerHelper.start();
        register = Robolectric.setupActivity(RegisterActivity.class);
    }

    private void fill(String name, String email, String psw, String partnerName, String partnerEmail, boolean terms) {
        ((EditText) register.findViewById(R.id.lblName)).setText(name);
        ((EditText) register.findViewById(R.id.lblEmail)).setText(email);
        ((EditText) register.findViewById(R.id.lblPSW)).setText(psw);
        ((EditText) register.findViewById(R.id.lblPartnerName)).setText(partnerName);
        ((EditText) register.findViewById(R.id.lblPartnerEmail)).setText(partnerEmail);
        ((RadioButton) register.findViewById(R.id.you_female)).setChecked(true);
        ((RadioButton) register.findViewById(R.id.yourparner_male)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.acceptTerms)).setChecked(terms);
        // The click runs the local checks and, only if all pass, sends the registration.
        register.findViewById(R.id.register_button).performClick();
    }

    private CharSequence error(int id) {
        return ((TextView) register.findViewById(id)).getError();
    }

    @Test
    public void eachCheckShowsItsError() {
        // Empty name, e-mails and partner name, terms unchecked, and "abc" as password; with both
        // e-mails empty, the partner field shows error_same_email.
        fill("", "", "abc", "", "", false);
        assertEquals(register.getString(R.string.error_field_required), error(R.id.lblName).toString());
        assertEquals(register.getString(R.string.error_invalid_email), error(R.id.lblEmail).toString());
        assertEquals(register.getString(R.string.error_invalid_password), error(R.id.lblPSW).toString());
        assertEquals(register.getString(R.string.error_field_required), error(R.id.lblPartnerName).toString());
        assertEquals(register.getString(R.string.error_same_email), error(R.id.lblPartnerEmail).toString());
        // The terms error is set on the checkbox itself.
        assertEquals(register.getString(R.string.error_field_required), error(R.id.acceptTerms).toString());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void goodFormRegistersAndOpensHome() throws Exception {
        String email = ServerHelper.newEmail("reg");
        fill("Ann", email, "secret", "Bob", ServerHelper.newEmail("bob"), true);
        ServerHelper.await(register::isFinishing);
        assertEquals(StartActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // the stored credentials now sign in
        ServerHelper.signIn(context, email, "secret");
        String reply = ServerHelper.call(l -> new com.solletro.desire.common.AppServerMethods().doLogin(context, "secret", l));
        // A refused login replies with response="nok", so that text must be absent.
        assertEquals(-1, reply.indexOf("response=\"nok"));
    }

    @Test
    public void serverRefusalsShowTheirMessages() throws Exception {
        String taken = ServerHelper.newEmail("taken"), other = ServerHelper.newEmail("other");
        // Registers taken directly, so the form's use of that e-mail must be refused.
        ServerHelper.register(context, taken, other);
        fill("Ann", taken, "secret", "Bob", ServerHelper.newEmail("bob"), true);
        ServerHelper.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(register.getString(R.string.registerErrorYourEmail), ShadowToast.getTextOfLatestToast());

        // the partner named is already in a couple with someone else
        ShadowToast.reset();
        fill("Ann", ServerHelper.newEmail("ann"), "secret", "Bob", taken, true);
        ServerHelper.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(register.getString(R.string.registerErrorYourPartnerEmail), ShadowToast.getTextOfLatestToast());
    }
}
