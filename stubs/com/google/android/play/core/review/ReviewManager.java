/*
 * Stand-in for Play's in-app review: the Play Store can't be had here, so requestReviewFlow()
 * completes with a ReviewInfo and launchReviewFlow() completes, logging that the flow was shown.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "review flow shown over " + activity.getLocalClassName());
        return Tasks.forResult(null);
    }
}
