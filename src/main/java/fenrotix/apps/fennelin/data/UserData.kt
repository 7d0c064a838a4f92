/*
 * Holds one user's record in a form Firestore can map to and from a document. Every property is a
 * mutable var with a default, so the class can be built empty and then filled field by field
 * through Firestore's reflection-based mapping. The snake_case property names are used as the
 * stored field names. When either @ServerTimestamp field is null at write time, Firestore fills it
 * with the server's clock.
 */
package fenrotix.apps.fennelin.data

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ServerTimestamp

@Keep
data class UserData(
    var id:  String =  "",
    var name : String = "",
    var email: String = "",
    var vip: Boolean = false,
    var profile_pic: String = "",
    var phone_number: String = "",
    var feedback : String = "",
    var coins: Int = 0,
    var video_coins: Int = 0,
    var total_videos: Int = 0,
    var referral_code: String = "",
    var skip_virtual_device_check: Boolean = false,
    var referred_by: String = "",
    var referred: ArrayList<String> = arrayListOf(),
    var ad_mode: Int = 0,
    var ad_count: Int = 0,
    var active_fcm_token: String = "",
    var fcm_tokens: ArrayList<String> = arrayListOf(),
    var fcm_token_size: Int = 0,
    var should_rate: Boolean = false,
    var channel_link: String = "",
    var consent_accepted: Boolean = false,
    @ServerTimestamp
    var consent_accepted_date: Timestamp? = null,
    var ad_expiry_time: Long = 0L,
    var show_video_ad_expiry_time: Long = 0L,
    var app_code: Int = 51,
    var rating_clicked : Boolean = false,
    var rating_shown_count: Int = 0,
    var purchased_coins: Int = 0,
    var purchase_try: Int = 0,
    var purchase_tokens: ArrayList<String> = arrayListOf(),
    var active_subscription_token: String = "",
    var expired_subscription_tokens: ArrayList<String> = arrayListOf(),
    @ServerTimestamp
    var last_open: Timestamp? = null,
    var videos: ArrayList<String> = arrayListOf(),
    var allowed_deviceInfo: ArrayList<String> = arrayListOf(),
    var blocked_deviceInfo: ArrayList<String> = arrayListOf(),
    var vip_expiry_time: Timestamp? = null,
    var vip_start_time: Timestamp? = null
)
