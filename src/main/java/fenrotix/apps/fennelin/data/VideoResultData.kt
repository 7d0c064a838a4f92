/*
 * Success flag plus a video list; data has no default and must be passed.
 */
package fenrotix.apps.fennelin.data

import androidx.annotation.Keep
import java.util.ArrayList

@Keep
data class VideoResultData(
    var success : Boolean = false,
    var data: ArrayList<VideoData>
)
