/*
 * Suspend wrapper around UserUtils.showVideoAds, awaited on a background dispatcher by
 * RewardedAdClickListener.
 */
package app.billing.ui

import app.util.UserUtils
import fenrotix.apps.fennelin.data.VideoAdsResultData

class FetchVideoAdsCoroutine {
    suspend fun fetch(): VideoAdsResultData {
        return UserUtils.showVideoAds(false, 0, true)
    }
}
