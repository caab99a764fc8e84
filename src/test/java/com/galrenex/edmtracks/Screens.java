/*
 * Helpers the screen tests share. They start MainActivity from a given intent, report a finished
 * page load to the screen's WebViewClient, read the last evaluated script and call methods of the
 * page's "android" bridge object by name. pageFinished and bridge idle the main looper after
 * acting, so posted work is done before the caller asserts.
 */
package com.galrenex.edmtracks;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Method;
import java.time.Duration;

/** Starts screens as the system does and plays the page's part: its loads and its bridge calls. */
final class Screens {

    static ActivityController<MainActivity> startMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
    }

    static MainActivity startMainAndLoadPage() {
        final MainActivity activity = startMain(new Intent()).get();
        pageFinished(activity);
        return activity;
    }

    static void pageFinished(BaseActivity activity) {
        final WebView webView = activity.getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        // Advances the clock 700 ms after the load so delayed work it starts has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static String lastJavascript(BaseActivity activity) {
        return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
    }

    static Object bridge(BaseActivity activity, String name, Object... args) throws Exception {
        final Object bridge = shadowOf(activity.getWebView()).getJavascriptInterface("android");
        // The first public method with a matching name is invoked; overloads are not told apart,
        // and args that don't fit its parameters make invoke throw.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Needed because reflection can't call a public method of a non-public class
                // without it.
                method.setAccessible(true);
                final Object result = method.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
