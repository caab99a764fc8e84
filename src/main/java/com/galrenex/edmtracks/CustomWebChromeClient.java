package com.galrenex.edmtracks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

public class CustomWebChromeClient extends WebChromeClient {

    private final BaseActivity activity;
    private static final FrameLayout.LayoutParams LAYOUT_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private View contentViewContainer;
    private View customView;
    private CustomViewCallback customViewCallback;
    private int webViewScrollY;

    public CustomWebChromeClient(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (activity.uploadMessage != null) {
            activity.uploadMessage.onReceiveValue(null);
        }
        activity.uploadMessage = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        try {
            activity.startActivityForResult(intent, BaseActivity.REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            activity.uploadMessage = null;
            Toast.makeText(activity, "Can't open file chooser", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null) {
            // A video wants to be shown and a custom view is already being shown
            callback.onCustomViewHidden();
        } else {
            // Save the content of what is being shown and the scroll position for returning to that later
            contentViewContainer = activity.findViewById(R.id.activity);
            webViewScrollY = activity.getWebView().getScrollY();
            contentViewContainer.setVisibility(View.GONE);

            // Add the video or webview controller
            FrameLayout frameLayout = new FrameLayout(activity);
            frameLayout.setLayoutParams(LAYOUT_PARAMS);
            frameLayout.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LAYOUT_PARAMS);
            frameLayout.addView(view);

            // Save the view and the customViewCallback so they are easy to hide later
            customView = view;
            customViewCallback = callback;

            // Add the custom view controller UI and show it fullscreen
            frameLayout.setVisibility(View.VISIBLE);
            activity.setContentView(frameLayout);
            activity.setCustomViewContainer(frameLayout);
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            // Nothing is showing as custom view, so we're done
            return;
        }

        // Hide the custom view and remove it from the frame layout UI
        customView.setVisibility(View.GONE);
        FrameLayout frameLayout = activity.getCustomViewContainer();
        frameLayout.removeView(customView);
        customView = null;

        // Keep a reference to the layout so we can add the content view
        frameLayout.setVisibility(View.GONE);

        // Tell the customViewCallback to hide itself
        customViewCallback.onCustomViewHidden();

        // Show the content view
        contentViewContainer.setVisibility(View.VISIBLE);
        activity.setContentView(contentViewContainer);

        // Scroll to where the user was before they opened the video or fullscreen UI
        WebView webView = activity.getWebView();
        final Runnable scrollAction = () -> activity.getWebView().scrollTo(activity.getWebView().getScrollX(), webViewScrollY);
        webView.postDelayed(scrollAction, 1);
        webView.postDelayed(scrollAction, 50);
        webView.postDelayed(scrollAction, 150);
        webView.postDelayed(scrollAction, 250);
    }
}
