/*
 * Describes one video record with view counts, owner links, status flags, priority and a list of
 * viewer ids, mapped to Firestore.
 */
package fenrotix.apps.fennelin.data

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp
import java.util.ArrayList

/**
 * Firestore fills the two timestamp fields with server time when they are written as null.
 */
@Keep
data class VideoData(
    var id: String = "",
    var duration: Int = 0,
    var views: Int = 0,
    var current_View: Int = 0,
    var user_Id: String = "",
    var user_channel_link: String = "",
    var user_profile_link: String = "",
    var active: Boolean = true,
    var error_message: String = "",
    var priority: Int = 0,
    var vip_member: Boolean = false,
    var can_enable: Boolean = false,
    @ServerTimestamp
    var last_Updated: Timestamp? = null,
    @ServerTimestamp
    var created_at: Timestamp? = null,
    var seen_by: ArrayList<String> = arrayListOf()
)
