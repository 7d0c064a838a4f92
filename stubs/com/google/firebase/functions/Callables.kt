// Stand-in for the app's Cloud Functions callables (its back end, not served here): each one does
// its work on the Cloud Firestore stand-in's documents, in one step under the store's lock, and
// answers a plain HashMap: Integer coins and counts, Long milliseconds, String statuses.
package com.google.firebase.functions

import com.android.billingclient.api.BillingStore
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.plain
import com.google.gson.Gson
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

internal object Callables {
    /** Coins given to each of the two users when a referral code is applied. */
    const val REFERRAL_BONUS = 50

    /** Coins given for one rewarded video ad watched. */
    const val AD_REWARD = 10

    /** Part of a refund kept back for a VIP member's video, as the delete dialog shows it. */
    const val VIP_REFUND_CUT = 0.2f

    private val db = FirebaseFirestore.getInstance()

    /**
     * Each callable runs at once in the calling thread while it holds the lock on db, so its reads
     * and writes happen as one step; a real Cloud Functions callable runs on a server, and its
     * Task completes only once the network answer arrives.
     */
    fun call(name: String, data: Map<*, *>): HashMap<String, Any?> = synchronized(db) {
        // An unknown name, like any exception a callable throws (a missing user or a failed cast),
        // fails the Task with that same exception; the real Cloud Functions client instead fails
        // it with a FirebaseFunctionsException, whose code is NOT_FOUND for a name that is not
        // deployed.
        when (name) {
            "createUser" -> createUser(data)
            "checkForReferral" -> checkForReferral(data)
            "getVideos-getVideos" -> getVideos(data)
            "updateVideoSeenSubs" -> updateVideoSeen(data)
            "createVideoSubs" -> createVideo(data)
            "deleteVideoSubs" -> deleteVideo(data)
            "showVideoAd" -> showVideoAd(data)
            "isSubscriptionActive" -> hashMapOf("isVip" to isVip(user(data)))
            "verifyVip" -> verifyVip(data)
            "deleteAccount" -> deleteAccount(data)
            else -> throw IllegalArgumentException("NOT_FOUND: no callable named $name")
        }
    }

    private fun createUser(data: Map<*, *>): HashMap<String, Any?> {
        val id = data["userId"] as String
        db.write("users", id, mapOf(
            "id" to id,
            "name" to data["name"],
            "email" to data["email"],
            "phone_number" to data["phone_number"],
            "profile_pic" to data["profile_pic"],
            "referral_code" to data["referral_code"],
            "app_code" to data["appCode"]
        ))
        return hashMapOf("success" to true, "message" to "Account created")
    }

    private fun checkForReferral(data: Map<*, *>): HashMap<String, Any?> {
        val id = data["userId"] as String
        val caller = user(data)
        val referrer = db.readAll("users").entries.firstOrNull { it.key != id && it.value["referral_code"] == data["referCode"] }
        if (referrer == null) return hashMapOf("success" to false, "message" to "This referral code is not valid")
        if ((caller["referred_by"] as String?).orEmpty().isNotEmpty()) return hashMapOf("success" to false, "message" to "You have already used a referral code")
        val coins = int(caller, "coins") + REFERRAL_BONUS
        db.write("users", id, mapOf("referred_by" to referrer.key, "coins" to coins))
        db.write("users", referrer.key, mapOf(
            "referred" to strings(referrer.value, "referred") + id,
            "coins" to int(referrer.value, "coins") + REFERRAL_BONUS
        ))
        return hashMapOf("success" to true, "message" to "You got $REFERRAL_BONUS coins", "coins" to coins)
    }

    // Videos of other users that still lack views and that the caller has not seen.
    private fun getVideos(data: Map<*, *>): HashMap<String, Any?> {
        val id = data["userId"] as String
        val videos = db.readAll("videos").values.filter {
            it["active"] == true && it["user_Id"] != id && id !in strings(it, "seen_by") && int(it, "current_View") < int(it, "views")
        }
        val ordered = if (data["priorityEnabled"] == true) videos.sortedByDescending { int(it, "priority") } else videos
        // As JSON carries them: a Timestamp becomes a plain map of its fields.
        return hashMapOf("success" to true, "data" to plain(Gson().toJsonTree(ordered)))
    }

    private fun updateVideoSeen(data: Map<*, *>): HashMap<String, Any?> {
        val id = data["userId"] as String
        val videoId = data["videoId"] as String
        val viewer = user(data)
        val video = db.read("videos", videoId)
        if (video == null || video["active"] != true || video["user_Id"] == id || id in strings(video, "seen_by")) {
            return hashMapOf("success" to false, "message" to "This video can not be watched now", "coins" to int(viewer, "coins"))
        }
        val seen = int(video, "current_View") + 1
        db.write("videos", videoId, mapOf(
            "seen_by" to strings(video, "seen_by") + id,
            "current_View" to seen,
            "active" to (seen < int(video, "views")),
            "last_Updated" to Timestamp.now()
        ))
        val coins = int(viewer, "coins") + int(video, "duration") / coinRatio()
        db.write("users", id, mapOf("coins" to coins))
        return hashMapOf("success" to true, "message" to "Video seen", "coins" to coins)
    }

    private fun createVideo(data: Map<*, *>): HashMap<String, Any?> {
        val id = data["userId"] as String
        val videoId = data["videoId"] as String
        val owner = user(data)
        val vip = isVip(owner)
        val fullCost = int(data, "duration") * int(data, "views") / coinRatio()
        val offPercent = int(db.read("version", "config")!!, "off_percent")
        val cost = if (vip) Math.round(fullCost.toFloat() - offPercent / 100F * fullCost) else fullCost
        val videos = strings(owner, "videos")
        val old = db.read("videos", videoId)
        val refusal = when {
            int(owner, "coins") < cost -> "You do not have enough coins"
            old?.get("active") == true && data["allowDuplicate"] != true -> "This video is already being promoted"
            else -> null
        }
        if (refusal != null) return videoAnswer(false, refusal, int(owner, "coins"), videoId, videos.size)
        val now = Timestamp.now()
        db.write("videos", videoId, mapOf(
            "id" to videoId,
            "user_Id" to id,
            "duration" to data["duration"],
            "views" to data["views"],
            "current_View" to 0,
            "active" to true,
            "vip_member" to vip,
            "created_at" to now,
            "last_Updated" to now
        ))
        if (videoId !in videos) videos += videoId
        val coins = int(owner, "coins") - cost
        db.write("users", id, mapOf("coins" to coins, "videos" to videos, "total_videos" to videos.size))
        return videoAnswer(true, "Video added", coins, videoId, videos.size)
    }

    // Refunds the views still to come of an active video, as DeleteVideoClickListener shows it.
    private fun deleteVideo(data: Map<*, *>): HashMap<String, Any?> {
        val id = data["userId"] as String
        val videoId = data["videoId"] as String
        val owner = user(data)
        val videos = strings(owner, "videos")
        val video = db.read("videos", videoId)
        if (video == null || video["user_Id"] != id) {
            return videoAnswer(false, "This video is not yours", int(owner, "coins"), videoId, videos.size)
        }
        val remainingViews = int(video, "views") - int(video, "current_View")
        var refund = if (remainingViews > 0 && video["active"] == true) int(video, "duration") * remainingViews / coinRatio() else 0
        if (video["vip_member"] == true) refund = (refund - refund * VIP_REFUND_CUT).roundToInt()
        db.delete("videos", videoId)
        videos -= videoId
        val coins = int(owner, "coins") + refund
        db.write("users", id, mapOf("coins" to coins, "videos" to videos, "total_videos" to videos.size))
        return videoAnswer(true, "Video deleted", coins, videoId, videos.size)
    }

    // At most ads rewarded videos per round; the ad_config entry is picked by the user's ad_mode.
    // The round's last ad starts a wait of hrs hours, after which a new round begins.
    private fun showVideoAd(data: Map<*, *>): HashMap<String, Any?> {
        val id = data["userId"] as String
        val user = user(data)
        val now = System.currentTimeMillis()
        val adConfig = db.read("version", "config")!!["ad_config"] as List<*>
        val entry = adConfig[int(user, "ad_mode")] as Map<*, *>
        val ads = int(entry, "ads")
        var expiry = long(user, "show_video_ad_expiry_time")
        var count = int(user, "ad_count")
        var coins = int(user, "coins")
        if (now < expiry) return adAnswer(false, "No more videos for now, come back later", coins, user, false, expiry)
        if (count >= ads) count = 0
        if (data["adShown"] == true) {
            count += 1
            coins += AD_REWARD
            if (count >= ads) expiry = now + int(entry, "hrs") * 3_600_000L
            db.write("users", id, mapOf("ad_count" to count, "coins" to coins, "show_video_ad_expiry_time" to expiry))
            return adAnswer(true, "You got $AD_REWARD coins", coins, user, count < ads, expiry)
        }
        return adAnswer(true, "", coins, user, true, expiry)
    }

    private fun verifyVip(data: Map<*, *>): HashMap<String, Any?> {
        val token = data["purchase_token"] as String
        user(data)
        if (!BillingStore.holds(token)) return hashMapOf("status" to "500", "message" to "This purchase could not be verified")
        val start = System.currentTimeMillis()
        val expiry = Calendar.getInstance().apply {
            timeInMillis = start
            add(Calendar.MONTH, 1)
        }.timeInMillis
        db.write("users", data["userId"] as String, mapOf(
            "vip" to true,
            "active_subscription_token" to token,
            "vip_start_time" to Timestamp(Date(start)),
            "vip_expiry_time" to Timestamp(Date(expiry))
        ))
        return hashMapOf("status" to "200", "message" to "You are a VIP member now", "start_time" to start, "expiry_time" to expiry)
    }

    private fun deleteAccount(data: Map<*, *>): HashMap<String, Any?> {
        val id = data["userId"] as String
        val existed = db.read("users", id) != null
        db.delete("users", id)
        return hashMapOf("success" to existed, "message" to if (existed) "Account deleted" else "No such account")
    }

    private fun user(data: Map<*, *>): HashMap<String, Any?> =
        db.read("users", data["userId"] as String) ?: throw IllegalStateException("No such user")

    private fun isVip(user: Map<*, *>): Boolean =
        ((user["vip_expiry_time"] as Timestamp?)?.toDate()?.time ?: 0L) > System.currentTimeMillis()

    private fun coinRatio(): Int = int(db.read("version", "config")!!, "coinRatio")

    private fun int(doc: Map<*, *>, field: String): Int = (doc[field] as Number?)?.toInt() ?: 0

    private fun long(doc: Map<*, *>, field: String): Long = (doc[field] as Number?)?.toLong() ?: 0L

    private fun strings(doc: Map<*, *>, field: String): ArrayList<String> =
        ArrayList((doc[field] as List<*>?).orEmpty().map { it as String })

    private fun videoAnswer(success: Boolean, message: String, coins: Int, videoId: String, videoSize: Int) =
        hashMapOf<String, Any?>("success" to success, "message" to message, "coins" to coins, "videoId" to videoId, "videoSize" to videoSize)

    private fun adAnswer(success: Boolean, message: String, coins: Int, user: Map<*, *>, showVideo: Boolean, expiry: Long) =
        hashMapOf<String, Any?>(
            "success" to success, "message" to message, "coins" to coins,
            "videoCoins" to int(user, "video_coins"), "showVideo" to showVideo, "expiry" to expiry
        )
}
