/*
 * The main screen. Before the parent's setup runs, it writes the URL to open into its own intent.
 * It then passes push-notification payloads to the page and applies refresh requests when it comes
 * back to the front.
 */
package com.galrenex.edmtracks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class MainActivity extends Activity2 {

    /**
     * Static so another screen can set the request while this one is paused; onResume consumes it
     * once.
     */
    public static boolean refreshView = false;
    public static String refreshUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // the main screen shows the site, or the site's page that a deep link names
        final Uri uri = getIntent().getData();
        final boolean deepLink = uri != null && DEEPLINK_HOST.equalsIgnoreCase(uri.getHost());
        // This is written before super.onCreate so the URL is already in the intent during the
        // parent's setup. A link for any other host falls back to BASE_URL.
        getIntent().putExtra(EXTRA_URL_KEY, deepLink ? uri.toString() : BASE_URL);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onFirstPageLoaded() {
        super.onFirstPageLoaded();
        // A notification payload that launched the app is passed on only after the first page
        // load, not in onCreate.
        handlePushNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the newest intent the one getIntent returns. Its payload is passed on at
        // once, subject to shouldEvaluateJavascript.
        setIntent(intent);
        handlePushNotification(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // a sub-page asked for the main view to be refreshed
        if (refreshView) {
            if (refreshUrl != null) {
                webView.loadUrl(refreshUrl);
            } else {
                webView.reload();
            }
            // Both are cleared after use, so the next resume neither loads nor reloads again.
            refreshView = false;
            refreshUrl = null;
        }
    }

    private void handlePushNotification(Intent intent) {
        final String json = intent.getStringExtra(CustomFirebaseMessagingService.JSON_EXTRA_NAME);
        if (json != null && shouldEvaluateJavascript()) {
            // The JSON text becomes the call's argument as it stands, so {"title":"New mix"} gives
            // handleAndroidPushNotification({"title":"New mix"});.
            webView.evaluateJavascript("handleAndroidPushNotification(" + json + ");", null);
        }
    }
}
