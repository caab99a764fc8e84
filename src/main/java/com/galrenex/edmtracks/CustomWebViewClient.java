/*
 * Routes each link the page follows. Links to the site's own host start a new Activity2 from the
 * main screen and load in place on any other screen. Other http and https links go to the
 * activity's custom-tabs session manager, and any other scheme goes out as an ACTION_VIEW intent.
 * Returning true tells the WebView the link was dealt with here; returning false lets it load the
 * page itself.
 */
package com.galrenex.edmtracks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;

public class CustomWebViewClient extends WebViewClient {

    private final BaseActivity activity;

    public CustomWebViewClient(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        // The host is compared ignoring case. A URI with no host gives null, which
        // equalsIgnoreCase treats as no match.
        if (BaseActivity.BASE_URL_HOST.equalsIgnoreCase(uri.getHost())) {
            if (!(activity instanceof MainActivity)) {
                // the site's own pages load in place in a sub-page
                return false;
            }
            // This is reached only on the main screen: the URL is passed as an extra to a new
            // Activity2, and the true below keeps this WebView from loading it.
            activity.startActivity(new Intent(activity, Activity2.class).putExtra(Activity2.EXTRA_URL_KEY, url));
        } else if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            activity.customTabsSessionManager.launchUrl(activity, url);
        } else {
            // mailto:, tel: and other schemes go to the app that handles them
            forceOpenExternalBrowser(activity, url);
        }
        return true;
    }

    public static String getBrowserPackageName(Context context) {
        return CustomTabsClient.getPackageName(context, null);
    }

    public static void forceOpenExternalBrowser(Context context, String url) {
        try {
            // NEW_TASK is added because the context need not be an activity, and starting from a
            // non-activity context needs it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // If no installed app takes the URL, the user sees this message rather than the app
            // failing.
            Toast.makeText(context, "No app can open this link", Toast.LENGTH_LONG).show();
        }
    }
}
