package fenrotix.apps.fennelin.data

import androidx.annotation.Keep
import app.util.UserUtils

/**
 * The answer to a seen video; unless passed, coins holds the current user's balance.
 */
@Keep
data class VideoSeenResultData(
    var success: Boolean = false,
    var message: String? = "",
    var coins: Int = UserUtils.user.coins
)
