/*
 * Shows the page from the "url" intent extra in a WebView with JavaScript enabled. Links and
 * redirects stay inside the view, and a spinner is visible while each page loads. Without the
 * extra, the store URL from DesireApp is opened through an ACTION_VIEW intent and the activity
 * finishes. The back key steps through the WebView history before leaving the screen.
 */
package com.solletro.desire;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solletro.desire.common.XMLParser;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Back is consumed only while the WebView has history to return to; otherwise the default
     * handling closes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView myWebView =  findViewById(R.id.webview);
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {


        super.onPause();

        if (isFinishing())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            overridePendingTransition(R.anim.left_in, R.anim.left_out);


        ActionBar actionbar = getSupportActionBar();
        actionbar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actionbar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

        // Adding the fragment only on first creation avoids a duplicate, because the fragment
        // manager restores its own fragments after recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ShowAvatars.PlaceholderFragment()).commit();
        }

        String url=getIntent().getStringExtra("url");

        // On this path setContentView and the theme are never applied; the store link is handed to
        // whatever app handles ACTION_VIEW.
        if(url==null)
        {
            String storeURL=DesireApp.getInstance().storeURL;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeURL)));
            finish();
        }

        else
        {
            XMLParser.setUserTheme(this);
            setContentView(R.layout.activity_webview);

            WebView myWebView =  findViewById(R.id.webview);
            final ProgressBar pb=findViewById(R.id.loading);

// Enable javascript
           myWebView.getSettings().setJavaScriptEnabled(true);

// Force links and redirects to open in the WebView instead of in a browser
            myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pb.setVisibility(View.GONE);
            }
        });




           // Loading starts only after the client is attached, so the first page's start and
           // finish also toggle the spinner.
           myWebView.loadUrl(url);
        }
    }


}
