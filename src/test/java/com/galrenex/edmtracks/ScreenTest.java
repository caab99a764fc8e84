/*
 * Tests the parts of a screen that deal with the system: push messages turned into notifications,
 * the page's file input, full-screen video, volume changes, and cleanup on destroy. Push tests
 * start CustomFirebaseMessagingService directly with the message as extras. The message is handled
 * on a background thread, so receivePush polls the notification manager. The chrome-client tests
 * call the client the activity installed, with their own callback and FileInput parameters.
 */
package com.galrenex.edmtracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTest.ShadowFileChooserParams.class)
public class ScreenTest {

    /** The platform's parseResult needs a WebView provider, which Robolectric lacks; this does what it does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only a RESULT_OK intent carrying a data URI gives a one-element array; a cancelled
            // pick, no intent or no data gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()} : null;
        }
    }

    /**
     * Describes a single image-file input with no capture; createIntent gives a GET_CONTENT
     * request for images.
     */
    private static class FileInput extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test
    public void pushMessageShowsNotificationWithItsStyleThatOpensTheAppWithItsData() throws Exception {
        // A real 8 by 8 PNG on disk gives the service an image it can load from a file: URI.
        final File image = File.createTempFile("cover", ".png");
        image.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final Notification withImage = receivePush(new Intent().putExtra("title", "New mix")
                .putExtra("message", "Out now").putExtra("imageLink", image.toURI().toString()), 1);
        assertEquals("New mix", withImage.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Out now", withImage.extras.getString(Notification.EXTRA_TEXT));
        // An image link leads to BigPictureStyle; EXTRA_TEMPLATE holds the style's class name.
        assertEquals(Notification.BigPictureStyle.class.getName(), withImage.extras.getString(Notification.EXTRA_TEMPLATE));
        final Intent tap = shadowOf(withImage.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent targets MainActivity and carries the whole message as JSON under
        // JSON_EXTRA_NAME.
        assertEquals("Out now", new JSONObject(tap.getStringExtra(CustomFirebaseMessagingService.JSON_EXTRA_NAME)).getString("message"));

        // Without imageLink the text goes into BigTextStyle. Count 2 waits for this second
        // notification.
        final Notification textOnly = receivePush(new Intent().putExtra("message", "Live set tonight"), 2);
        assertEquals(Notification.BigTextStyle.class.getName(), textOnly.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Live set tonight", textOnly.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Rereading the first notification's intent after the second was posted checks that the
        // second PendingIntent did not replace the first one's extras.
        final Intent firstTap = shadowOf(withImage.contentIntent).getSavedIntent();
        assertEquals("Out now", new JSONObject(firstTap.getStringExtra(CustomFirebaseMessagingService.JSON_EXTRA_NAME)).getString("message"));
    }

    /** Starts the messaging service with a message, as the push service does, and waits for its notification. */
    private static Notification receivePush(Intent message, int count) throws InterruptedException {
        // The service handles the message on its own thread, so the notification may not exist yet
        // when this returns.
        Robolectric.buildService(CustomFirebaseMessagingService.class, message).create().startCommand(0, count);
        final ShadowNotificationManager notifications = Screens.notifications();
        // Polls every 50 ms, up to 100 times, which is about 5 seconds, until count notifications
        // exist. If none was posted at all, the get below throws and the test fails.
        for (int wait = 0; notifications.size() < count && wait < 100; wait++) {
            Thread.sleep(50);
        }
        final List<Notification> all = notifications.getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test
    public void fileInputOpensChooserAndHandsBackTheChosenFile() {
        final MainActivity activity = Screens.startMainAndLoadPage();
        final WebView webView = activity.getWebView();
        // A one-slot array lets the lambda record what the callback receives.
        final Uri[][] chosen = new Uri[1][];
        final ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        // True means the chrome client took the request and started a chooser for a result.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new FileInput()));

        final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        final Uri file = Uri.parse("content://media/images/1");
        // Feeds back a picked content URI as RESULT_OK, which the shadow above turns into a
        // one-element array.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, chosen[0]);
        // Once it has answered, the activity holds no pending upload callback.
        assertNull(activity.uploadMessage);
    }

    @Test
    public void fileInputWithNoChooserAppTellsTheUser() {
        final MainActivity activity = Screens.startMainAndLoadPage();
        // Makes starting an unresolvable intent throw, so no chooser app is available.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final WebView webView = activity.getWebView();
        // False hands the request back to the WebView; the toast tells the user, and no callback
        // is left pending.
        assertFalse(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> { }, new FileInput()));
        assertEquals("Can't open file chooser", ShadowToast.getTextOfLatestToast());
        assertNull(activity.uploadMessage);
    }

    @Test
    public void fullScreenVideoShowsAndBackReturnsToThePageWhereItWas() {
        final MainActivity activity = Screens.startMainAndLoadPage();
        final WebView webView = activity.getWebView();
        // The page is scrolled to 120 before going full screen and to 0 while hidden, so the check
        // below shows the position is restored and not merely kept.
        webView.scrollTo(0, 120);
        final View video = new View(activity);
        final boolean[] hidden = {false};
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        // While the video shows, the normal content view is out of the hierarchy and the video
        // view is attached instead.
        assertNull(activity.findViewById(R.id.activity));
        assertTrue(video.isAttachedToWindow());
        webView.scrollTo(0, 0);

        // Back first leaves full screen instead of finishing the screen.
        activity.onBackPressed();
        // Advances the main looper 300 ms so work posted with a delay on leaving full screen runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(hidden[0]);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity).getVisibility());
        assertEquals(120, webView.getScrollY());
    }

    @Test
    public void volumeChangeIsToldToTheShownPageOnlyWhenItChanges() {
        final ActivityController<MainActivity> controller = Screens.startMain(new Intent());
        final MainActivity activity = controller.get();
        final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        final int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The level changes before the page has loaded, so the observer sees it but must not run
        // script yet.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 4, 0);
        settingsChanged(activity);
        assertNull("page not shown yet", Screens.lastJavascript(activity));

        Screens.pageFinished(activity);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        settingsChanged(activity);
        // max / 2 is integer division before the float cast, matching the observer's int level
        // over its int max.
        assertEquals("handleAndroidVolumeChange(" + (float) (max / 2) / max + ");", Screens.lastJavascript(activity));

        // A marker script, then a settings change with the volume unchanged: the marker still
        // being last shows nothing was sent.
        activity.getWebView().evaluateJavascript("marker();", null);
        settingsChanged(activity);
        assertEquals("marker();", Screens.lastJavascript(activity));

        // Destroy is expected to blank the WebView and unregister the observer from the settings
        // URI.
        controller.destroy();
        assertEquals("about:blank", shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    private static void settingsChanged(Context context) {
        // Notifies observers of the system settings URI; idling the main looper lets onChange run
        // before the test checks.
        context.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
