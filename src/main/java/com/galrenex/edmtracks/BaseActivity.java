/*
 * Shared base for activities that show the site in a WebView, keeping a loading view up until a
 * subclass reveals the page. initWebView configures the view and registers a script bridge named
 * android. It also sets a chrome client for file choosing and fullscreen video, a settings
 * observer and the Custom Tabs binding; onDestroy undoes the last two. initPushDeviceToken reports
 * notification permission and the messaging token to the page and records what it sent, and
 * onResume repeats this when the permission has changed. Script is only run in the page while the
 * web view is visible and its host matches the base host.
 */
package com.galrenex.edmtracks;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URI;
import java.net.URISyntaxException;

public class BaseActivity extends Activity {

    /**
     * Assigned in initWebView, which subclasses must call in onCreate before anything uses these,
     * including onDestroy.
     */
    protected WebView webView;
    protected View loadingView;
    /**
     * Request code matched in onActivityResult to route a file chooser result back to
     * uploadMessage.
     */
    public static final int REQUEST_SELECT_FILE = 100;

    protected static final String BASE_URL = "https://galrenex.com/";
    /**
     * Host part of BASE_URL, compared ignoring case in shouldEvaluateJavascript.
     */
    protected static final String BASE_URL_HOST = Uri.parse(BASE_URL).getHost();
    protected static final String DEEPLINK_HOST = "galrenex.com";

    /**
     * Pending file chooser callback set by the chrome client; it is answered once and then
     * cleared.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private FrameLayout customViewContainer;
    private WebChromeClient webChromeClient;
    private SettingsContentObserver settingsContentObserver;
    /**
     * Null until a push state first reaches the page, then true or false for the last state sent,
     * which onResume compares against.
     */
    private Boolean enabledPushNotifications = null;
    protected final CustomTabsSessionManager customTabsSessionManager = new CustomTabsSessionManager();

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister listeners and receivers
        webView.loadUrl("about:blank");
        customTabsSessionManager.unbindCustomTabsService(this);
        if (settingsContentObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check if push notification settings changed
        if (enabledPushNotifications != null) {
            // Resends only when the current permission differs from the last state reported, e.g.
            // false was sent and the user then enabled notifications in settings.
            final boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
            if ((enabled && !enabledPushNotifications) || (!enabled && enabledPushNotifications)) {
                initPushDeviceToken();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back first closes fullscreen video if its container is showing, instead of leaving the
        // activity.
        if (customViewContainer != null && customViewContainer.getVisibility() == View.VISIBLE && webChromeClient != null) {
            // there's a custom video view open -- make sure back button just closes it
            webChromeClient.onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes are ignored; parseResult gives null for a cancelled chooser, telling
        // the page no file was picked.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            // Cleared so the same callback is never answered twice and the next chooser starts
            // fresh.
            uploadMessage = null;
        }
    }

    protected void initWebView() {
        loadingView = findViewById(R.id.loading);
        loadingView.setVisibility(View.VISIBLE);
        webView = findViewById(R.id.webView);
        webView.setVisibility(View.GONE);

        // Stays empty if package info can't be read; otherwise the leading space separates the
        // version in the user agent.
        String appVersion = "";
        try {
            appVersion = " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Appends the app tag and version to the stock user agent, e.g. a versionName of 3.0 ends
        // it with " 3.0".
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " Edm Tracks" + appVersion);
        webView.setHorizontalScrollBarEnabled(false);
        // Exposes CustomInterface to page script as window.android; only methods marked
        // JavascriptInterface are callable.
        webView.addJavascriptInterface(new CustomInterface(), "android");
        // Kept in a field so onBackPressed can ask it to hide fullscreen video.
        webChromeClient = new CustomWebChromeClient(this);
        webView.setWebChromeClient(webChromeClient);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);
        // Taps give the web view focus so page inputs can take keyboard input; returning false
        // lets the web view still handle the touch.
        webView.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }
                    break;
            }
            return false;
        });

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Hardware volume keys adjust media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The observer runs on the main thread and watches all system settings including
        // descendant URIs; onDestroy unregisters it.
        settingsContentObserver = new SettingsContentObserver(new Handler(Looper.getMainLooper()), webView, this);
        getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, settingsContentObserver);
        // Binding here lets the session be ready before a link is opened in a Custom Tab.
        customTabsSessionManager.bindCustomTabsService(this);
    }

    /**
     * With notifications on, the token arrives later on the listener and is dropped if the task
     * fails, the token is empty, or the page no longer passes shouldEvaluateJavascript.
     */
    protected void initPushDeviceToken() {
        final boolean enabled = NotificationManagerCompat.from(BaseActivity.this).areNotificationsEnabled();
        if (enabled) {
            // notifications are enabled -- retrieve device token
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (task.isSuccessful()) {
                                final String device_token = task.getResult();
                                if (shouldEvaluateJavascript() && !TextUtils.isEmpty(device_token)) {
                                    // The flag changes only when the page actually gets the
                                    // message; while it stays null, onResume does not resend.
                                    enabledPushNotifications = true;
                                    webView.evaluateJavascript("handleAndroidPushDeviceToken('" + device_token + "');", null);
                                }
                            }
                        }
                    });
        } else {
            // notifications are disabled
            if (shouldEvaluateJavascript()) {
                enabledPushNotifications = false;
                webView.evaluateJavascript("handlePushNotificationsDisabled();", null);
            }
        }
    }

    /**
     * Bridge called from page script; WebView invokes these methods on its own background thread,
     * not the UI thread.
     */
    private class CustomInterface {

        private static final String PREF_NAME = "PREFS";
        private final SharedPreferences pref;

        CustomInterface() {
            // All bridge preferences share one private file, storing strings under names chosen by
            // the page.
            pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        }

        @JavascriptInterface
        public String getPref(String pref_name) {
            // Gives null for a missing key.
            return pref.getString(pref_name, null);
        }

        @JavascriptInterface
        public void setPref(String pref_name, String value) {
            final SharedPreferences.Editor editor = pref.edit();
            editor.putString(pref_name, value);
            // commit writes synchronously, so the value is stored before the call returns to
            // script.
            editor.commit();
        }

        @JavascriptInterface
        public void refreshMainView(String url) {
            // Only sets static fields on MainActivity; a null or empty URL is stored as null.
            MainActivity.refreshView = true;
            MainActivity.refreshUrl = url == null || url.isEmpty() ? null : url;
        }

        @JavascriptInterface
        public void goBack() {
            finish();
        }

        @JavascriptInterface
        public void clearPushNotifications() {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }

        @JavascriptInterface
        public void openNotificationSettings() {
            // Opens this app's page in the system notification settings through the settings
            // action and package extra.
            final Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            startActivity(intent);
        }

        @JavascriptInterface
        public void copyToClipboard(String text) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }

        @JavascriptInterface
        public String getFromClipboard() {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Returns the first item's text only when a clip exists and is described as plain
            // text; otherwise null.
            if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip() != null
                    && clipboard.getPrimaryClipDescription() != null
                    && clipboard.getPrimaryClipDescription().hasMimeType("text/plain")) {
                return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            }
            return null;
        }

        @JavascriptInterface
        public void requestReview() {
            final ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
            // The review sheet launches only if the request succeeds; a failure is dropped and the
            // page is told nothing.
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    manager.launchReviewFlow(BaseActivity.this, reviewInfo);
                }
            });
        }
    }

    /**
     * Guards every push-state call into the page.
     */
    protected boolean shouldEvaluateJavascript() {
        return shouldEvaluateJavascript(webView);
    }

    /**
     * True only when the view exists, is visible, has a URL and that URL's host equals the base
     * host ignoring case; a page on another host or an unparsable URL yields false.
     */
    public static boolean shouldEvaluateJavascript(WebView webView) {
        if (webView != null && webView.getVisibility() == View.VISIBLE && webView.getUrl() != null) {
            try {
                URI uri = new URI(webView.getUrl());
                String host = uri.getHost();
                return BASE_URL_HOST.equalsIgnoreCase(host);
            } catch (URISyntaxException e) {
                // ignored
            }
        }

        return false;
    }

    /**
     * Set by the chrome client while fullscreen video shows; onBackPressed checks its visibility.
     */
    public FrameLayout getCustomViewContainer() {
        return customViewContainer;
    }

    public void setCustomViewContainer(FrameLayout customViewContainer) {
        this.customViewContainer = customViewContainer;
    }
}
