/*
 * Watches settings changes and, only when the music stream volume has really moved, tells the page
 * the new level as a fraction of the maximum. The last level seen is kept, so unrelated settings
 * changes send nothing.
 */
package com.galrenex.edmtracks;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.webkit.WebView;

public class SettingsContentObserver extends ContentObserver {

    private final WebView webView;
    private final AudioManager audioManager;
    private int previousVolume;

    public SettingsContentObserver(Handler handler, WebView webView, Context context) {
        super(handler);
        this.webView = webView;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Seeded at construction, so a change is reported only if the level differs from the level
        // at that moment.
        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onChange(boolean selfChange) {
        final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume != previousVolume) {
            // The level is recorded even when the page can't take script, so a change seen then is
            // not reported later.
            previousVolume = volume;
            if (BaseActivity.shouldEvaluateJavascript(webView)) {
                // Float division: level 7 of max 15 gives about 0.4667. Without the cast, integer
                // division gives 0 for every level below the maximum.
                final float fraction = (float) volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                webView.evaluateJavascript("handleAndroidVolumeChange(" + fraction + ");", null);
            }
        }
    }
}
