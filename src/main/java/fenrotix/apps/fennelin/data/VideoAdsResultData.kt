/*
 * Reports a video-ad outcome; unsupplied coin, video-coin and expiry values are read from
 * UserUtils.user at construction.
 */
package fenrotix.apps.fennelin.data

import androidx.annotation.Keep
import app.util.UserUtils

@Keep
data class VideoAdsResultData(
    var success: Boolean = false,
    var message: String? = "",
    var coins: Int = UserUtils.user.coins,
    var videoCoins: Int = UserUtils.user.video_coins,
    var showVideo: Boolean = false,
    var expiry: Long = UserUtils.user.show_video_ad_expiry_time
)
