/*
 * Keeps one connection to the browser's Custom Tabs service so links can open in a styled in-app
 * tab. bindCustomTabsService connects once to the package that CustomWebViewClient picks, and on
 * connect the client is warmed up and a session created. launchUrl uses that session when present,
 * and otherwise hands the URL to the external browser helper. It does the same if no activity
 * handles the tab. unbindCustomTabsService drops the connection and session so a later bind can
 * start over.
 */
package com.galrenex.edmtracks;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public class CustomTabsSessionManager {

    /**
     * True only after a successful bind call; stops double binding and unbinding a connection that
     * was never bound.
     */
    private boolean isCustomTabsServiceBound = false;
    private CustomTabsClient customTabsClient;
    private CustomTabsSession customTabsSession;
    /**
     * Client and session exist only between the connect and disconnect callbacks, so launchUrl may
     * find them null right after binding.
     */
    private final CustomTabsServiceConnection customTabsServiceConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            customTabsClient = client;
            // Warmup asks the browser to preload itself, shortening the first launch.
            customTabsClient.warmup(0);
            customTabsSession = customTabsClient.newSession(new CustomTabsCallback());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            customTabsClient = null;
            customTabsSession = null;
        }
    };

    public void bindCustomTabsService(Context context) {
        if (isCustomTabsServiceBound) {
            // already bound
            return;
        }
        String packageName = CustomWebViewClient.getBrowserPackageName(context);
        if (packageName != null) {
            // No browser package means no binding, so launchUrl always falls back.
            isCustomTabsServiceBound = CustomTabsClient.bindCustomTabsService(context, packageName, customTabsServiceConnection);
        }
    }

    public void unbindCustomTabsService(Context context) {
        if (isCustomTabsServiceBound) {
            try {
                // An IllegalArgumentException for an unknown connection is logged, and the state
                // below is reset anyway.
                context.unbindService(customTabsServiceConnection);
            } catch (IllegalArgumentException e) {
                Log.e("CustomTabsSessionManager", "Error unbinding service", e);
            }
            isCustomTabsServiceBound = false;
            customTabsClient = null; // Release the client
            customTabsSession = null; // Release the session
        }
    }

    public void launchUrl(Context context, String url) {
        // The session is null before the service connects and after it disconnects.
        if (customTabsSession != null) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                    .setShowTitle(true)
                    .setDefaultColorSchemeParams(
                            new CustomTabColorSchemeParams.Builder()
                                    .setToolbarColor(Color.rgb(238, 0, 142)) // pink
                                    .setNavigationBarColor(Color.BLACK)
                                    .setNavigationBarDividerColor(Color.rgb(51, 51, 51)) //#333
                                    .build())
                    .build();
            // If no activity can handle the tab intent, the URL goes to the external browser
            // instead.
            try {
                customTabsIntent.launchUrl(context, Uri.parse(url));
            } catch (ActivityNotFoundException e) {
                CustomWebViewClient.forceOpenExternalBrowser(context, url);
            }
        } else {
            // If CustomTabs session is not available, launch with a basic browser
            CustomWebViewClient.forceOpenExternalBrowser(context, url);
        }
    }
}
