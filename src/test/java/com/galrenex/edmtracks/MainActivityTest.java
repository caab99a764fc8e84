/*
 * Drives the main screen's life cycle through Robolectric. It covers the loader and site URL at
 * start, the fade-in after the first load with the push token sent, deep links, the
 * notifications-disabled path, delivery of a tapped notification's data, and refresh requests
 * applied on resume. Screens plays the page's part: it reports page loads, reads the last script
 * evaluated and calls the bridge.
 */
package com.galrenex.edmtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLoaderThenFadesInSiteAndHandsOverPushToken() {
        final MainActivity activity = Screens.startMain(new Intent(Intent.ACTION_MAIN)).get();
        final WebView loading = activity.findViewById(R.id.loading);
        // There are two WebViews: the loading one shows a bundled asset page, while the main one
        // loads the site and stays GONE until the first load finishes.
        assertEquals("file:///android_asset/loader.html", shadowOf(loading).getLastLoadedUrl());
        assertEquals(BaseActivity.BASE_URL, shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertTrue(activity.getWebView().getSettings().getUserAgentString().endsWith(" Edm Tracks 3.0"));
        assertEquals(View.GONE, activity.getWebView().getVisibility());

        Screens.pageFinished(activity);
        assertEquals(View.VISIBLE, activity.getWebView().getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        // The token must be 36 characters of hex digits and dashes, the shape UUID.toString()
        // gives, and is passed as a quoted JS string.
        assertTrue(Screens.lastJavascript(activity).matches("handleAndroidPushDeviceToken\\('[0-9a-f-]{36}'\\);"));
    }

    @Test
    public void deepLinkStartsOnItsUrlOnlyForTheSiteHost() {
        final String link = "https://galrenex.com/tracks/42";
        MainActivity activity = Screens.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        assertEquals(link, shadowOf(activity.getWebView()).getLastLoadedUrl());

        // A VIEW intent for another host is not a deep link, so the screen falls back to BASE_URL.
        activity = Screens.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/x"))).get();
        assertEquals(BaseActivity.BASE_URL, shadowOf(activity.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void disabledNotificationsAreToldAndAChangeSeenOnResumeSendsTheToken() {
        // Notifications are turned off before start so the first load sees them disabled.
        Screens.notifications().setNotificationsEnabled(false);
        final ActivityController<MainActivity> controller = Screens.startMain(new Intent());
        Screens.pageFinished(controller.get());
        assertEquals("handlePushNotificationsDisabled();", Screens.lastJavascript(controller.get()));

        Screens.notifications().setNotificationsEnabled(true);
        // The screen sees the change only on resume; the next page load then sends the token
        // instead of the disabled call.
        controller.pause().resume();
        Screens.pageFinished(controller.get());
        assertTrue(Screens.lastJavascript(controller.get()).startsWith("handleAndroidPushDeviceToken('"));
    }

    @Test
    public void tappedNotificationReachesThePageAfterFirstLoadOrAtOnceWhenOpen() {
        final String json = "{\"title\":\"New mix\"}";
        Screens.notifications().setNotificationsEnabled(false);
        final ActivityController<MainActivity> controller =
                Screens.startMain(new Intent().putExtra(CustomFirebaseMessagingService.JSON_EXTRA_NAME, json));
        // Nothing is evaluated before the first page load, even though the intent already carries
        // the payload.
        assertNull(Screens.lastJavascript(controller.get()));
        Screens.pageFinished(controller.get());
        assertEquals("handleAndroidPushNotification(" + json + ");", Screens.lastJavascript(controller.get()));

        final String second = "{\"title\":\"Live set\"}";
        // newIntent acts like a tap while the screen is open: the payload goes to the page at
        // once, with no page load.
        controller.newIntent(new Intent().putExtra(CustomFirebaseMessagingService.JSON_EXTRA_NAME, second));
        assertEquals("handleAndroidPushNotification(" + second + ");", Screens.lastJavascript(controller.get()));
    }

    @Test
    public void refreshMainViewLoadsTheUrlOrReloadsOnceOnResume() throws Exception {
        final ActivityController<MainActivity> controller = Screens.startMain(new Intent());
        final WebView webView = controller.get().getWebView();
        // Sets the refresh request; nothing happens until the screen resumes.
        Screens.bridge(controller.get(), "refreshMainView", "https://galrenex.com/charts");
        controller.pause().resume();
        assertEquals("https://galrenex.com/charts", shadowOf(webView).getLastLoadedUrl());

        // An empty URL asks for a plain reload. Two pause/resume rounds show the request is
        // consumed once: one reload, and the charts URL stays the last loaded.
        Screens.bridge(controller.get(), "refreshMainView", "");
        controller.pause().resume().pause().resume();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals("https://galrenex.com/charts", shadowOf(webView).getLastLoadedUrl());
    }
}
