/*
 * Result fields for a video change; coins defaults to UserUtils.user.coins, read per construction.
 */
package fenrotix.apps.fennelin.data

import androidx.annotation.Keep
import app.util.UserUtils

@Keep
data class ChangeVideoData(
    var success: Boolean = false,
    var message: String? = "",
    var coins: Int = UserUtils.user.coins,
    var videoId: String = "",
    var videoSize: Int = 0
)
