package com.solletro.desire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void guestIsStoredAndOpensHome() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        welcome.goGuest(null);
        assertEquals("guest-user@mail.example",
                PreferenceManager.getDefaultSharedPreferences(welcome).getString("deviceid", ""));
        assertEquals(StartActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void termsOpenWebViewOnTheTermsUrl() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        register.goTerms(null);
        Intent web = shadowOf(register).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("https://www.company.example/terms.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
