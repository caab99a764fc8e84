/*
 * Starts the first activity the package manager lists for the app's launcher intent, in
 * Robolectric. When the url system property is set, it starts that activity with a VIEW intent for
 * that URL instead. It prints the started class, the URL the main WebView loaded, the loader page
 * and whether it shows, and the user agent. It asserts nothing and only reports.
 */
package com.galrenex.edmtracks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, as the launcher does (or as a link does, with -Durl=https://...),
 * and prints what the screen shows: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(BuildConfig.APPLICATION_ID);
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        final String url = System.getProperty("url");
        // Without -Durl the launcher intent itself is used; with it, a VIEW intent exercises the
        // deep-link path.
        final Intent intent = url == null ? launcher : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Binds the intent to the resolved activity by name, so this works whatever the launcher
        // class is.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        final BaseActivity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(BaseActivity.class), intent).setup().get();
        final WebView loading = activity.findViewById(R.id.loading);
        System.out.println("started " + info.activityInfo.name);
        System.out.println("webView loads: " + shadowOf(activity.getWebView()).getLastLoadedUrl());
        System.out.println("loader shows: " + shadowOf(loading).getLastLoadedUrl()
                + (loading.getVisibility() == WebView.VISIBLE ? " (visible)" : " (hidden)"));
        System.out.println("user agent: " + activity.getWebView().getSettings().getUserAgentString());
    }
}
