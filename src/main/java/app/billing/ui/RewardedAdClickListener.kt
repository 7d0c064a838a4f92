/*
 * On click, asks the backend through FetchVideoAdsCoroutine whether a rewarded video may be shown.
 * If so, it plays a loaded MoPub rewarded video. Otherwise it shows an AdResultAlert and requests
 * a new load.
 */
package app.billing.ui

import android.view.View

import com.mopub.mobileads.MoPubRewardedVideos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import fenrotix.apps.fennelin.R
import app.fennelin.addvideo.BaseActivity
import app.fennelin.core.billing.BuyCoinsFragment

class RewardedAdClickListener(private val fragment: BuyCoinsFragment): View.OnClickListener {
    override fun onClick(view: View?) {
        GlobalScope.launch(Dispatchers.Main) {
            (fragment.activity as BaseActivity).showProgress(fragment.getString(R.string.getting_ads))
            // The fetch runs on Dispatchers.Default and is awaited, so the coroutine resumes on
            // Main before the progress indicator is hidden.
            val result = GlobalScope.async(Dispatchers.Default) { FetchVideoAdsCoroutine().fetch() }.await()
            (fragment.activity as BaseActivity).hideProgress()
            // Both flags must be true; otherwise the server's message is shown through
            // AdResultAlert.
            if (result.success && result.showVideo) {
                if (MoPubRewardedVideos.hasRewardedVideo("YOUR_MOPUB_AD_UNIT_ID")) {
                    // The fragment's retryCount is reset only when a video is actually shown.
                    fragment.retryCount = 0
                    MoPubRewardedVideos.showRewardedVideo("YOUR_MOPUB_AD_UNIT_ID")
                } else {
                    (fragment.activity as BaseActivity).showAlert(AdResultAlert(fragment, null, true))
                    // A load is requested after the alert so that hasRewardedVideo may be true on
                    // a later click.
                    MoPubRewardedVideos.loadRewardedVideo("YOUR_MOPUB_AD_UNIT_ID")
                }
            } else {
                (fragment.activity as BaseActivity).showAlert(AdResultAlert(fragment, result, false))
                MoPubRewardedVideos.loadRewardedVideo("YOUR_MOPUB_AD_UNIT_ID")
            }
        }
    }
}
