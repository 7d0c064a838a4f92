// Stand-in for the MoPub ad SDK's rewarded videos (an ad service that is not served here): no
// video ever loads, so none is ever available to show.
package com.mopub.mobileads;

public final class MoPubRewardedVideos {

    private MoPubRewardedVideos() {
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return false;
    }

    /** Nothing is shown: no video is ever loaded. */
    public static void showRewardedVideo(String adUnitId) {
    }

    /** No ad service: the request never fills. */
    public static void loadRewardedVideo(String adUnitId) {
    }
}
