/*
 * Calls the WebViewClient's shouldOverrideUrlLoading directly on real screens and checks where
 * each link goes. Site links from the main screen start an Activity2 with the URL extra, and site
 * links inside a sub-page load in place. Outside https links and other schemes become ACTION_VIEW
 * intents, and a link no app can open shows a toast. A last test feeds window insets to a sub-page
 * and checks its padding and the navigation-bar divider.
 */
package com.galrenex.edmtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinksAndSubPageTest {

    private static boolean follow(BaseActivity activity, String url) {
        final WebView webView = activity.getWebView();
        // Asks the client the activity installed on its WebView, as the WebView would on a link
        // tap. True means the client took the link.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static Activity2 startSubPage(String url) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity2.class)
                .putExtra(Activity2.EXTRA_URL_KEY, url);
        // setup() runs create, start, postCreate, resume and visible, so the sub-page is fully on
        // screen.
        return Robolectric.buildActivity(Activity2.class, intent).setup().get();
    }

    @Test
    public void siteLinkInMainScreenOpensSubPageWhichLoadsSiteLinksInPlace() {
        final MainActivity main = Screens.startMain(new Intent()).get();
        assertTrue(follow(main, "https://galrenex.com/tracks/7"));
        final Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity2.class.getName(), started.getComponent().getClassName());
        assertEquals("https://galrenex.com/tracks/7", started.getStringExtra(Activity2.EXTRA_URL_KEY));

        // Starts the sub-page from the very extra the main screen produced, which chains the two
        // steps.
        final Activity2 subPage = startSubPage(started.getStringExtra(Activity2.EXTRA_URL_KEY));
        assertEquals("https://galrenex.com/tracks/7", shadowOf(subPage.getWebView()).getLastLoadedUrl());
        Screens.pageFinished(subPage);
        assertEquals(View.GONE, subPage.findViewById(R.id.loading).getVisibility());
        // An upper-case host still counts as the site. False means the sub-page loads the link
        // itself, and the null below shows no new screen was started.
        assertFalse(follow(subPage, "https://GALRENEX.com/charts"));
        assertNull(shadowOf(subPage).getNextStartedActivity());
    }

    @Test
    public void outsideLinksAndOtherSchemesGoToTheAppThatOpensThem() {
        final MainActivity main = Screens.startMain(new Intent()).get();
        // An https link off the site and a mailto link are both expected to end as ACTION_VIEW
        // intents carrying the URL unchanged.
        for (String url : new String[] {"https://example.com/a", "mailto:info@galrenex.com"}) {
            assertTrue(follow(main, url));
            final Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
    }

    @Test
    public void linkWithNoAppToOpenItTellsTheUser() {
        final MainActivity main = Screens.startMain(new Intent()).get();
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, which sends the tel: link down the toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(main, "tel:+123456"));
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subPageInsetsPadTheScreenAndShowTheDividerOnlyWithNavigationBars() {
        final Activity2 subPage = startSubPage("https://galrenex.com/");
        final View decor = subPage.getWindow().getDecorView();
        final View divider = subPage.findViewById(R.id.navigationBarDivider);
        // Left 5, top 40, right 6, bottom 30. The top inset is expected as the content view's top
        // padding, and the bottom inset as the decor view's bottom padding.
        final Insets bars = Insets.of(5, 40, 6, 30);

        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), bars)
                .setVisible(WindowInsets.Type.navigationBars(), true).build());
        assertEquals(View.VISIBLE, divider.getVisibility());
        assertEquals(40, subPage.findViewById(R.id.activity).getPaddingTop());
        assertEquals(30, decor.getPaddingBottom());

        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), bars)
                .setVisible(WindowInsets.Type.navigationBars(), false).build());
        // Same insets with navigation bars reported hidden, so the divider must be GONE. The
        // padding is not checked again.
        assertEquals(View.GONE, divider.getVisibility());
    }
}
