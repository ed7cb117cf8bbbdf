/*
 * Shows a web page and reports agreement to the caller; leaving by back or the up arrow sets no
 * result, so the caller receives RESULT_CANCELED.
 */
package com.velderex.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velderex.mobile.R;

/**
 * Shows the terms page of a contest ("url"). Agreeing returns RESULT_OK: with "needResult" the
 * result carries "uri", "needResult" and "content" back, so the caller goes on to the contest's
 * requirements; without it the result has no extras.
 */
public class ContestTermActivity extends DefaultActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest_term);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.act_contest_terms);

        WebView webView = (WebView) findViewById(R.id.webview);
        // With a WebViewClient set, links on the terms page open inside this WebView instead of a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // Without a "url" the page stays blank, but the agree button still works.
        if (url != null)
            webView.loadUrl(url);

        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // The extras are copied unchanged from the starting intent, so a missing "uri" or
                // "content" comes back as null.
                if (getIntent().getBooleanExtra("needResult", false)) {
                    result.putExtra("uri", (Uri) getIntent().getParcelableExtra("uri"));
                    result.putExtra("needResult", true);
                    result.putExtra("content", getIntent().getStringExtra("content"));
                }
                // An intent is always set, so the caller's data is non-null even when it carries
                // no extras.
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
