/*
 * Checks the welcome screen's two ways on. Looking around as a guest opens home, but sending a
 * dare asks to sign up first and no dare reaches the server. The terms link is checked through the
 * web view's last loaded address.
 */
package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.solletro.desire.common.AppServerMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /** "Just look around": home opens, and holding Send on a dare asks to sign up first; nothing reaches the server. */
    @Test
    public void guestOpensHomeAndIsAskedToSignUpBeforeSending() throws Exception {
        ServerHelper.start();
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        // goGuest and goTerms take the clicked View and are called directly here with null for it.
        welcome.goGuest(null);
        ServerHelper.next(welcome, StartActivity.class);
        // Waiting for partnerInstalledApp means home has handled its start reply before the dare
        // is tried.
        ServerHelper.await(() -> DesireApp.getInstance().partnerInstalledApp);
        ServerHelper.hold(new Intent(welcome, ConfirmSendDareActivity.class)
                .putExtra("dareID", "101").putExtra("dareTitle", "Candle dinner").putExtra("dareText", "text")
                .putExtra("darePoints", "10").putExtra("headerImg", ""));
        assertEquals(welcome.getString(R.string.registerfirst),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        // The server's start reply must carry no <myDare>, so the guest's attempt stored no dare.
        assertFalse(ServerHelper.call(l -> new AppServerMethods().getStart(welcome, l)).contains("<myDare>"));
    }

    @Test
    public void termsOpenWebViewOnTheTermsUrl() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        register.goTerms(null);
        WebViewActivity page = ServerHelper.next(register, WebViewActivity.class);
        // The web view's last loaded URL proves the terms page opened at that address.
        assertEquals("https://www.company.example/terms.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
