/*
 * Stand-in for Play's in-app review: what requestReviewFlow() hands to launchReviewFlow().
 */
package com.google.android.play.core.review;

public class ReviewInfo {
}
