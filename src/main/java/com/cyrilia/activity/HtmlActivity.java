/*
 * Shows one fixed web page in a WebView under a toolbar with an up arrow, choosing the page from
 * an integer extra named "value" on the launching intent. Codes 1001 through 1005 each map to one
 * page on the same host, and any other code leaves the view empty.
 */
package com.cyrilia.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyrilia.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class HtmlActivity extends AppCompatActivity {

    Toolbar toolbar;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump lets its interceptors act on the views this
        // activity inflates, so it has to happen here, before setContentView runs.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        final WebView view = findViewById(R.id.web_view);
        String url = "";
        // A missing extra falls back to 1001, so a plain launch shows the first page. For example,
        // value 1003 picks the third branch, while value 7 reaches the final else.
        int value = getIntent().getIntExtra("value" , 1001);
        if(value == 1001){
            url = "http://203.0.113.10/vt/privacy_policy.html";
        }else if(value == 1002){
            url = "http://203.0.113.10/vt/disclaimer.html";
        }else if(value == 1003){
            url = "http://203.0.113.10/vt/term_of_service.html";
        }else if(value == 1004){
            url = "http://203.0.113.10/vt/about.html";
        }else if(value == 1005){
            url = "http://203.0.113.10/vt/faq.html";
        }else{
            // An unknown code returns before loadUrl, so the WebView stays blank while the toolbar
            // and up arrow still work.
            return;
        }
        view.loadUrl(url);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed(); // close this activity and return to preview activity (if there is any)
        }
        // Returns true for every item, so no other handler ever sees a menu selection, even when
        // the item is not the up arrow.
        return true;
    }

}
