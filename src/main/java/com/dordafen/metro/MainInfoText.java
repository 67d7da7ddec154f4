/*
 * Shows one of three localized texts from metroData's "metro_texts" object, chosen by the "type"
 * intent extra: "lines" reads text1, "ticketing" text2 and "fare" text3, each also setting the
 * matching title. The text is turned into HTML by toHtml and loaded into a transparent WebView. An
 * unknown type leaves the text empty, and a missing extra throws inside the try, which is
 * swallowed, so the page stays empty.
 */
package com.dordafen.metro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dordafen.metro.bangkok.R;

public class MainInfoText extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_info_text);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final WebView webView = (WebView) findViewById(R.id.web);
        webView.setVisibility(View.VISIBLE);


        String whole = "";
        try {

            String type = getIntent().getStringExtra("type");

            TextView tv=(TextView)findViewById(R.id.text);

            // Each branch sets the title and the text together; the checks are independent ifs,
            // and at most one can match.
            if (type.equals("lines")) {
                setTitle(getString(R.string.lines));
                whole = app.getLocalizedString(MyApplication.metroData.getJSONObject("metro_texts"), "text1");

            }

            if (type.equals("ticketing")) {
                setTitle(getString(R.string.ticketing));
                whole = app.getLocalizedString(MyApplication.metroData.getJSONObject("metro_texts"), "text2");

            }

            if (type.equals("fare")) {
                setTitle(getString(R.string.fare));

                whole = app.getLocalizedString(MyApplication.metroData.getJSONObject("metro_texts"), "text3");

            }

        } catch (Exception e) {
        }

        String html = toHtml(whole);

        webView.setBackgroundColor(Color.TRANSPARENT);

        // The asset base URL lets relative references in the HTML resolve to files under the app's
        // assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "null");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();
        if (i == android.R.id.home) {
            // Returns RESULT_OK with an empty intent before closing.
            setResult(RESULT_OK, new Intent());
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
