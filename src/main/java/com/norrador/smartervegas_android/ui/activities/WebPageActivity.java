/*
 * Shows one web page in an embedded WebView, starting from the "url" string extra of the launching
 * intent, with back, forward, refresh and close controls. onCreate attaches a WebViewClient before
 * the first load so that link clicks stay inside the view. Each finished page hides the progress
 * spinner, copies the page title into the header, and dims or enables the back and forward buttons
 * from the view's history. Load errors show as a toast and also in a dialog that is reused for
 * every error.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norrador.smartervegas_android.R;

public class WebPageActivity extends FragmentActivity {

    private static final String TAG = "webViewActivity";
    private WebView          webview;
    /**
     * Holds the starting address read from the intent. Inside the client's callbacks, the
     * parameter also named url shadows this field.
     */
    private String           url;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        // This value is read before loadUrl below, so the launching intent must put a string extra
        // under the key "url".
        url = getIntent().getStringExtra("url");

        webview = findViewById(R.id.web_view);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // The spinner is shown here and hidden only in onPageFinished. The client looks it up
        // again by id rather than sharing this local.
        View progressBar = findViewById(R.id.pb);
        progressBar.setVisibility(View.VISIBLE);

        // A single dialog is created up front and captured by the client, so each later error
        // retitles and reshows the same instance instead of building a new one.
        final AlertDialog errorDialog = new AlertDialog.Builder(this).create();



        //region Web View Client
        WebViewClient client = new WebViewClient() {



            // The client loads the URL itself and returns true, so clicked links open inside this
            // WebView rather than being handed to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "Processing webview url click...");
                view.loadUrl(url);

                return true;
            }

            // Runs after every completed load, including back, forward and reload, so the header
            // and button states always reflect the current page and history.
            @Override public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "Finished loading URL: " + url);

                View progressBar = findViewById(R.id.pb);
                progressBar.setVisibility(View.GONE);

                TextView header = findViewById(R.id.webpage_header_text);
                header.setText(view.getTitle());

                ImageView backBtn = findViewById(R.id.webpage_back_btn);
                ImageView forwardBtn = findViewById(R.id.webpage_forw_btn);

                // A button with no history in its direction is disabled and drawn at 30% opacity.
                // When history exists it is enabled at full opacity.
                if (webview.canGoBack()) {
                    backBtn.setAlpha(1);
                    backBtn.setEnabled(true);
                } else {
                    backBtn.setAlpha((float).3);
                    backBtn.setEnabled(false);
                }

                if (webview.canGoForward()) {
                    forwardBtn.setAlpha(1);
                    forwardBtn.setEnabled(true);
                } else {
                    forwardBtn.setAlpha((float).3);
                    forwardBtn.setEnabled(false);
                }
            }

            // Reports the description twice: a short toast and a modal dialog. The dialog's OK
            // listener is empty, so tapping OK only dismisses the dialog.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "Error: " + description);
                Toast.makeText(WebPageActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();

                errorDialog.setTitle("Error");
                errorDialog.setMessage(description);
                errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                errorDialog.show();
            }
        };
        // The client is installed before loadUrl, so the first page's completion and errors are
        // handled as well.
        webview.setWebViewClient(client);
        //endregion

        webview.loadUrl(url);

        //region On Clicks
        findViewById(R.id.webpage_back_btn).setOnClickListener(new View.OnClickListener() {
            // The canGoBack check stays even though the button is disabled when there is no
            // history, because button states are only refreshed once a page finishes loading.
            @Override public void onClick(final View v) {
                if (webview.canGoBack()) webview.goBack();
            }
        });

        findViewById(R.id.webpage_forw_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                if (webview.canGoForward()) webview.goForward();
            }
        });

        findViewById(R.id.webpage_x_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // Closing finishes this activity and returns to whatever launched it.
                WebPageActivity.this.finish();
            }
        });

        findViewById(R.id.webpage_refresh_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // The reload runs onPageFinished again when it completes, which refreshes the
                // title and the navigation buttons.
                webview.reload();
            }
        });
        //endregion
    }
}
