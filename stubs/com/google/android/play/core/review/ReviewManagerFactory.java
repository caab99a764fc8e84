/*
 * Stand-in for Play's in-app review: the Play Store that shows the review flow can't be had here.
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
