/*
 * Hosts a full-screen web page whose URL comes from the launching intent, and shows a local loader
 * page until the first real page finishes. It relies on BaseActivity.initWebView to find the
 * loading and web views, then puts its own page-finished handler on the web view. Below API 35 the
 * status bar is colored by orientation. From 35 on, an insets listener pads the layout and paints
 * the top inset pink. After the first load it fades the page in, blanks the loader and has the
 * base class report push state to the page.
 */
package com.galrenex.edmtracks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsCompat;

import java.util.Objects;

public class Activity2 extends BaseActivity {

    /**
     * Pink behind the status bar in portrait, and from API 35 on the background of the top inset
     * padding in every orientation.
     */
    private static final int statusBarPortraitColor = Color.parseColor("#ee008e");
    private static final int statusBarLandscapeColor = Color.BLACK;
    /**
     * Guards the one-time fade-in; onPageFinished fires for later navigations too, which then skip
     * the handler body.
     */
    private boolean firstPageLoaded = false;
    /**
     * Intent extra holding the URL to open; onCreate throws NullPointerException if it is absent.
     */
    public static final String EXTRA_URL_KEY = "url";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // From API 35 the insets listener in onCreate handles the top area, so only older versions
        // switch colors here; orientations other than portrait or landscape leave the color as it
        // was.
        if (Build.VERSION.SDK_INT < 35) {
            // status bar color depends on orientation
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                getWindow().setStatusBarColor(statusBarPortraitColor);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setStatusBarColor(statusBarLandscapeColor);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        if (Build.VERSION.SDK_INT >= 35) {
            final View activityView = findViewById(R.id.activity);
            final View navigationBarDivider = findViewById(R.id.navigationBarDivider);

            // Left, right and bottom insets pad the decor view to clear the navigation bar and
            // cutout, while the top inset pads the activity view so its pink background shows
            // where the status bar sits; returning the insets unconsumed lets child views still
            // see them.
            window.getDecorView().setOnApplyWindowInsetsListener((v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());

                // handle padding for navigation bar and display cutout
                v.setPadding(insets.left, 0, insets.right, insets.bottom);
                activityView.setPadding(0, insets.top, 0, 0);
                activityView.setBackgroundColor(statusBarPortraitColor);

                // The divider is shown only while the navigation bar inset is visible.
                if (windowInsets.isVisible(WindowInsetsCompat.Type.navigationBars())) {
                    navigationBarDivider.setVisibility(View.VISIBLE);
                } else {
                    navigationBarDivider.setVisibility(View.GONE);
                }

                return windowInsets;
            });
        } else {
            // On older versions the window must draw system bar backgrounds and not be translucent
            // for setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? statusBarLandscapeColor : statusBarPortraitColor);
            window.setNavigationBarDividerColor(Color.rgb(51, 51, 51));
        }

        // Must run first, since it assigns loadingView and webView used below.
        initWebView();
        loadingView.setBackgroundColor(Color.BLACK);
        ((WebView) loadingView).loadUrl("file:///android_asset/loader.html");
        // Replaces the client set earlier on this web view; only the first finished page reveals
        // it.
        webView.setWebViewClient(new CustomWebViewClient(this) {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!firstPageLoaded) {
                    firstPageLoaded = true;
                    // Alpha goes to zero before the view becomes visible, so the page fades in
                    // from transparent instead of flashing fully drawn.
                    webView.setAlpha(0);
                    webView.setVisibility(View.VISIBLE);
                    onFirstPageLoaded();
                    webView.animate().alpha(1).setDuration(600).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Once the fade ends the loader is hidden and sent to a blank page so
                            // its content stops running.
                            loadingView.setVisibility(View.GONE);
                            ((WebView) loadingView).loadUrl("about:blank");
                        }
                    });
                }
            }
        });
        Intent intent = getIntent();
        webView.loadUrl(Objects.requireNonNull(intent.getStringExtra(EXTRA_URL_KEY)));
    }

    /**
     * Runs once after the first page finishes and can be overridden; the push report needs a
     * visible web view, which holds here because it was just made visible.
     */
    protected void onFirstPageLoaded() {
        initPushDeviceToken();
    }
}
