/*
 * Calls each method of the page's "android" bridge on a main screen whose first page has loaded.
 * It checks the effect on the platform: stored preferences, a finishing screen, cancelled
 * notifications, the notification-settings intent, the clipboard and the review flow. JUnit makes
 * a new instance per test, so each test gets its own activity.
 */
package com.galrenex.edmtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private final MainActivity activity = Screens.startMainAndLoadPage();

    @Test
    public void prefsAreKept() throws Exception {
        assertNull(Screens.bridge(activity, "getPref", "theme"));
        Screens.bridge(activity, "setPref", "theme", "dark");
        // Reads straight from the PREFS preferences file to show that setPref stores the value
        // there under the same key.
        assertEquals("dark", activity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("theme", null));
        assertEquals("dark", Screens.bridge(activity, "getPref", "theme"));
    }

    @Test
    public void goBackClosesTheScreen() throws Exception {
        Screens.bridge(activity, "goBack");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearPushNotificationsCancelsTheAppsNotifications() throws Exception {
        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(new NotificationChannel("all", "All", NotificationManager.IMPORTANCE_HIGH));
        // The channel is created first so the posted notification names a channel that exists.
        notifications.notify(3, new Notification.Builder(activity, "all").setSmallIcon(R.drawable.ic_logo_web).build());
        Screens.bridge(activity, "clearPushNotifications");
        // The shadow counts active notifications, so zero means the one posted above was
        // cancelled.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void openNotificationSettingsOpensTheAppsPage() throws Exception {
        Screens.bridge(activity, "openNotificationSettings");
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started.getAction());
        // The intent must name this app's package in the APP_PACKAGE extra so that the settings
        // page shown is this app's own.
        assertEquals(BuildConfig.APPLICATION_ID, started.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void clipboardRoundTrip() throws Exception {
        // The clipboard starts empty in each test, so the first read is null.
        assertNull(Screens.bridge(activity, "getFromClipboard"));
        Screens.bridge(activity, "copyToClipboard", "https://galrenex.com/tracks/9");
        assertEquals("https://galrenex.com/tracks/9", Screens.bridge(activity, "getFromClipboard"));
    }

    @Test
    public void requestReviewLaunchesTheReviewFlow() throws Exception {
        Screens.bridge(activity, "requestReview");
        // The ReviewManager on the test classpath logs an INFO line under tag ReviewManager that
        // names the activity. Seeing MainActivity there shows that the result of requestReviewFlow
        // reached launchReviewFlow.
        assertTrue(ShadowLog.getLogsForTag("ReviewManager").stream()
                .anyMatch(log -> log.type == Log.INFO && log.msg.contains("MainActivity")));
    }
}
