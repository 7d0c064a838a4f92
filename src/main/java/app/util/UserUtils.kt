/*
 * Keeps one process-wide copy of the signed-in user's record and the remote config. It moves that
 * data to and from the backend through Firestore reads, Firestore merge writes and named callable
 * functions. The object's mutable fields are shared by every method. user is filled by
 * getUserData, setUserData or sigIn, and every callable request here sends user.id, so those
 * requests expect a load or sign-in to have run first. Callable replies become typed results by
 * serializing the reply to JSON with Gson and parsing it back into a data class. Most methods
 * catch exceptions and return a failure value, while getConfigData, createReferCode, createUser,
 * checkForReferral and isStableVersion let errors reach the caller.
 */
package app.util

import android.os.Build
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.tasks.await
import java.security.SecureRandom
import java.util.LinkedList
import java.util.Queue
import java.util.Random
import fenrotix.apps.fennelin.data.AdConfigData
import fenrotix.apps.fennelin.data.ChangeVideoData
import fenrotix.apps.fennelin.data.ConfigData
import fenrotix.apps.fennelin.data.InAppPurchaseData
import fenrotix.apps.fennelin.data.ResultData
import fenrotix.apps.fennelin.data.UserData
import fenrotix.apps.fennelin.data.VersionData
import fenrotix.apps.fennelin.data.VideoAdsResultData
import fenrotix.apps.fennelin.data.VideoData
import fenrotix.apps.fennelin.data.VideoResultData
import fenrotix.apps.fennelin.data.VideoSeenResultData

object UserUtils {
    @JvmField
    var user: UserData = UserData()
    /**
     * Replaced by getConfigData, which then appends the purchase, subscription and ad lists onto
     * the freshly parsed object.
     */
    var config: ConfigData = ConfigData()
    val functions: FirebaseFunctions = FirebaseFunctions.getInstance()
    @JvmField
    var signedIn: Boolean = false
    val auth: FirebaseAuth =
        FirebaseAuth.getInstance( )
            /**
             * A snapshot of auth.currentUser that is not refreshed on its own, so sigIn and
             * resetSession reassign it; getUserData and setUserData dereference it with !!, which
             * throws inside their try blocks when no one is signed in.
             */
            var currentUser: FirebaseUser? = auth.currentUser
            var db: FirebaseFirestore = FirebaseFirestore.getInstance()
        /**
         * Set false by getVideos after five failed or empty fetches in a row; no method in this
         * object sets it back to true.
         */
        var hasMoreVideos = true
        var fetchAttempts = 0
        var videoQueue: Queue<VideoData> = LinkedList<VideoData>()
    /**
     * Counts consecutive getVideos calls that threw, got an unsuccessful reply or got an empty
     * list; a successful non-empty batch resets it to 0.
     */
    var failedVideoFetches = 0
    /**
     * Progress marker: sigIn writes Auth_Success after the credential sign-in and Auth_Error if it
     * throws; setUserData then writes Database_Set or Signin_Fail.
     */
    var authStatus: String = "Initiated"
    /**
     * Runs once, when the object is first used; with persistence off, reads go to the server
     * rather than a local cache, and settings must be applied before any other use of this
     * Firestore instance.
     */
    init {
        val settings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(false)
            .build()
        db.firestoreSettings = settings
        signedIn = auth.currentUser != null
    }
    /**
     * Returns true after loading users/{uid} into user. A missing document signs the user out and
     * returns false, and any exception also returns false.
     */
    suspend fun getUserData() : Boolean {
        try {
               val doc = db.collection("users")
                   .document(currentUser!!.uid)
                   .get()
                   .await()
               if (doc.exists()) {
                   user = doc.toObject()!!
                   user.last_open = null
                   // id comes from the auth uid rather than from the document body.
                   user.id = currentUser!!.uid

                   // Only users with a stored subscription token trigger the vip check, which is
                   // awaited, so user.vip is updated before true is returned.
                   if (user.active_subscription_token.isNotEmpty()) {
                       isSubscriptionActive()
                   }
                   // The instance-id request is not awaited; its listener runs after this method
                   // has already returned.
                   val instanceIdTask: Task<InstanceIdResult> = FirebaseInstanceId.getInstance().instanceId
                       instanceIdTask.addOnSuccessListener(MessageTokenListener)

                   return true
               }
               else {
                   auth.signOut()
               }
        } catch (e : Exception) {
            NullChecks.checkString(e.toString())
        }
        return false
    }
    private object MessageTokenListener : OnSuccessListener<InstanceIdResult>
    {
        override fun onSuccess(result: InstanceIdResult) {

        }

    }

    /**
     * Asks the checkForReferral function to apply referCode for user.id. If the reply map holds an
     * Int coins value, it replaces the local coin count; otherwise coins are left unchanged.
     * Errors from the call or the casts reach the caller.
     */
    suspend fun checkForReferral(referCode: String)
    {
        user.app_code = 51

            val map = hashMapOf(
                "userId" to  user.id,
                "referCode" to referCode,
                "appCode" to user.app_code
            )
            val referralValue=
                functions
                    .getHttpsCallable("checkForReferral")
                    .call(map)
                    .await()
            val msg = referralValue.data as HashMap<*,*>

            val coins = msg["coins"] as Int?
            if (coins!=null) {
                user.coins = coins
            }
    }

    /**
     * Returns videos/{videoID} as VideoData, or null when the document is missing or the read
     * throws.
     */
    suspend fun getVideoData(videoID: String): VideoData? {
        try {
            val doc = db.collection("videos")
                .document(videoID)
                .get()
                .await()
            if (doc.exists()) {
                return doc.toObject()
            }

        } catch (e: Exception) {
        }
        return null
    }
    /**
     * Reads version/config. toObject fills the plain fields, then the three list fields are read
     * as raw maps and converted by hand. Each entry must hold every key read below, since !!
     * throws on a missing one, and that error reaches the caller. When the document is missing,
     * the previous config is returned unchanged.
     */
    suspend fun getConfigData() : ConfigData
    {
            var doc = db.collection("version").document("config").get().await()

            if(doc.exists())
            {
                config = doc.toObject<ConfigData>()!!
                val iap_purchases = doc.get("iap_purchases") as List<HashMap<String,String>>
                val iap_subs = doc.get("iap_subscriptions") as List<HashMap<String,String>>
                iap_purchases.forEach {
                    val iap =
                     InAppPurchaseData(
                             it["product_id"]!!,
                             it["product_desc"]!!,
                        it["product_discount"]!!,
                        it["product_value"]!!
                        )
                    config.in_app_purchase.add(iap)
                }
                iap_subs.forEach {
                    // Subscription entries carry no product_value, so the fourth argument is an
                    // empty string.
                    val iap =
                        InAppPurchaseData(
                            it["product_id"]!!,
                            it["product_desc"]!!,
                            it["product_discount"]!!
                        ,"")
                    config.in_app_subscription.add(iap)
                }

                val adconfigs = doc.get("ad_config") as List<HashMap<String,Int>>

                adconfigs.forEach {
                    val ad =AdConfigData(
                        it["ads"]!!,
                        it["hrs"]!!
                    )
                    config.adconfig.add(ad)
                }

            }
        return config
    }

    /**
     * Signs out, then rereads currentUser and signedIn from auth; user, config and the video
     * counters keep their values.
     */
    fun resetSession() {
        auth.signOut()
        signedIn = false
        currentUser = auth.currentUser
        db = FirebaseFirestore.getInstance()
        signedIn = auth.currentUser != null
    }

    /**
     * Each pass costs one Firestore query. With 62 symbols and length 8, there are 62^8, about
     * 2.18e14, possible codes.
     */
    suspend fun createReferCode(): String {
            var referCode = generateRandomString(8)

            var holders = db.collection("users")
                    .whereEqualTo("referral_code",referCode)
                    .get()
                    .await()
            // Regenerate until no user already holds this code
            while (holders.documents.size > 0) {
                    referCode = generateRandomString(8)

                holders = db.collection("users")
                    .whereEqualTo("referral_code",referCode)
                    .get()
                    .await()
            }
            return referCode
    }

    /**
     * Merges the given fields into users/{user.id} and adds app_code 51 to the caller's map; merge
     * leaves fields not in the map untouched. set() is not awaited, so this returns once the write
     * has been started.
     */
    suspend fun updateUserFields(map: HashMap<String, Any?>) {
        try {
            map["app_code"] = 51
            db.collection("users").document(user.id).set(
                map,
                SetOptions.merge()
            )
        }
         catch (e: Exception) {
        }
    }

    /**
     * Fetches a batch for user.id from getVideos-getVideos. config.priorityEnabled is sent as
     * well, so it reflects the remote config only after getConfigData has run.
     */
    suspend fun getVideos(): ArrayList<VideoData> {
        val map = java.util.HashMap<String, Any?>()
        map["userId"] = user.id
        map["priorityEnabled"] = config.priorityEnabled
        try {
            var result = functions
                .getHttpsCallable("getVideos-getVideos")
                .call(map).await()

            var output: VideoResultData =
                Gson().fromJson(Gson().toJson(result.data).toString(), VideoResultData::class.java)

            // Any outcome other than a successful non-empty batch counts as a failure. For
            // example, after four failures, a fifth (unsuccessful reply, empty list or exception)
            // makes the count 5 and sets hasMoreVideos false; one good batch in between resets it
            // to 0. An unsuccessful reply still returns whatever data it carried.
            if (output.success) {
               if (output.data.count()>0)
               {
                failedVideoFetches = 0
                   return output.data
               }
                else {
                failedVideoFetches += 1
                if (failedVideoFetches >= 5) {
                    hasMoreVideos = false
                }
                   return output.data
               }
            } else {
                failedVideoFetches += 1
                if (failedVideoFetches >= 5) {
                    hasMoreVideos = false
                }
                return output.data
            }
        } catch (e: Exception) {
            failedVideoFetches += 1
            if (failedVideoFetches >= 5) {
                hasMoreVideos = false
            }
        }
        return ArrayList<VideoData>()
    }

    /**
     * Registers the new account through the createUser function, using the fields setUserData
     * filled in; the reply is ignored and errors reach the caller.
     */
    suspend fun createUser()
    {
        user.app_code = 51

        val map = java.util.HashMap<String, Any>()


        map["name"] = user.name
        map["email"] = user.email
        map["userId"] = user.id
        map["phone_number"] = user.phone_number
        map["appCode"] = user.app_code
        map["profile_pic"] = user.profile_pic
        map["referral_code"] = user.referral_code

        functions
                .getHttpsCallable("createUser")
                .call(map).await()
    }

    /**
     * Any exception gives a fixed failure result.
     */
    suspend fun deleteAccount() : ResultData
    {
        try {
            val map = java.util.HashMap<String, Any>()


            map["userId"] = user.id

            var result =
                functions
                .getHttpsCallable("deleteAccount")
                .call(map).await()

            return Gson().fromJson(Gson().toJson(result.data).toString(), ResultData::class.java)

        } catch (e: Exception) {
        }
        return ResultData(false, "Unable to delete")
    }
    /**
     * vip becomes false on any error or when isVip is missing.
     */
    suspend fun isSubscriptionActive(): Boolean {
        try {
            // The result is both stored in user.vip and returned, so getUserData can call this for
            // the side effect alone.
            val map = java.util.HashMap<String, Any>()
            map["userId"] = user.id
            map["appCode"] = 51

            val result = functions
                .getHttpsCallable("isSubscriptionActive")
                .call(map)
                .await()

            val msg = result.data as HashMap<*,*>
            var activeSub = msg.get("isVip") as Boolean?
            NullChecks.checkString(" test" + result.data.toString())
            user.vip = activeSub ?: false
            return user.vip


        } catch (e: Exception) {
        }
        user.vip = false
        return user.vip
    }
    /**
     * Reports the video as seen through updateVideoSeenSubs, sending the active FCM token too. On
     * exception, the message goes into a failed VideoSeenResultData and user.coins is not touched.
     */
    suspend fun updateVideoData(
        video: VideoData
    ) : VideoSeenResultData {
        try {
            val map = java.util.HashMap<String, Any>()
            map["videoId"] = video.id
            map["userId"] = user.id
            map["fcm"] = user.active_fcm_token
             map["appCode"] = 51


            val result = functions
                .getHttpsCallable("updateVideoSeenSubs")
                .call(map)
                .await()


            val output: VideoSeenResultData = Gson().fromJson(
                Gson().toJson(result.data).toString(),
                VideoSeenResultData::class.java
            )
            // Coins are copied from every parsed reply, whatever its success flag.
            user.coins = output.coins;
            return output

        } catch (e: Exception) {
            return VideoSeenResultData(false, e.message)

        }
    }

    suspend fun deleteVideoData(
        videoID: String
    ) : ResultData {
        try {
            val map = java.util.HashMap<String, Any>()
            map["videoId"] = videoID
            map["userId"] = user.id

            val result = functions
                .getHttpsCallable("deleteVideoSubs")
                .call(map)
                .await()


            val output: ChangeVideoData = Gson().fromJson(
                Gson().toJson(result.data).toString(),
                ChangeVideoData::class.java
            )

            // Only a successful reply updates local coins, removes the video id and sets
            // total_videos; otherwise the server's message is passed through.
            if (output.success) {
                user.coins = output.coins
                user.videos.remove(output.videoId)
                user.total_videos = output.videoSize
                return ResultData(true,"")
            }

            return ResultData(false,output.message)
        } catch (e: Exception) {
            return ResultData(false, "Unable to delete")
        }

    }

    /**
     * Each character is drawn uniformly from 62 letters and digits with SecureRandom; a count of 0
     * gives an empty string.
     */
    fun generateRandomString(count: Int): String {
        val symbols = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray()
        val sb = StringBuilder()
        val random: Random = SecureRandom()
        for (i in 0 until count) {
            sb.append(symbols[random.nextInt(symbols.size)])
        }
        return sb.toString()
    }

    /**
     * Records token as the active messaging token and writes this device's build details to the
     * user document. If user is not loaded yet (empty id), getUserData runs first so the merge
     * targets the right document. Tokens are kept without duplicates and fcm_token_size follows
     * the list length; adding a third distinct token makes it 3.
     */
    suspend fun updateFCMToken(token: String) {
        if (signedIn)
        {
            if (user.id.isEmpty() )
            {
                GlobalScope.async(Dispatchers.IO) { getUserData() }.await()
            }
            if (!user.fcm_tokens.contains(token))
                user.fcm_tokens.add(token)
            user.active_fcm_token = token
            user.fcm_token_size = user.fcm_tokens.size
            user.app_code = 51


            try {
                // The same device always yields the same string, so the contains checks keep each
                // device listed once, in whichever list isEmulator selects.
                val deviceInfo = "FINGERPRINT:"+android.os.Build.FINGERPRINT+"\nMODEL:"+android.os.Build.MODEL +
                        "\nMANUFACTURER:"+ android.os.Build.MANUFACTURER +
                        "\nBRAND:"+android.os.Build.BRAND +
                        "\nDEVICE:"+  android.os.Build.DEVICE +
                        "\nBOARD:"+   android.os.Build.BOARD +
                        "\nHOST:"+    android.os.Build.HOST +
                        "\nPRODUCT:"+ android.os.Build.PRODUCT+"\n"


                 if (isEmulator()) {
                     if (!user.blocked_deviceInfo.contains(deviceInfo))

                         user.blocked_deviceInfo.add(deviceInfo)
                 }
                else {
                     if (!user.allowed_deviceInfo.contains(deviceInfo))
                     user.allowed_deviceInfo.add(deviceInfo)
                 }
            } catch (e: Exception) {
            }

            val map = HashMap<String, Any?>()
            map.put("active_fcm_token",user.active_fcm_token)
            map.put("fcm_token_size",user.fcm_token_size)
            map.put("fcm_tokens",user.fcm_tokens)
            map.put("app_code",user.app_code)
            map.put("blocked_deviceInfo",user.blocked_deviceInfo)
            map.put("allowed_deviceInfo", user.allowed_deviceInfo)
            map.put("skip_virtual_device_check", user.skip_virtual_device_check)

            // The whole lists are written, so the stored arrays become the local copies.
            GlobalScope.async(Dispatchers.IO) { updateUserFields(map) }.await()
        }
    }


    /**
     * True when any group of build-property checks matches. && binds tighter than ||, so the first
     * five conditions must all hold together, as must the generic brand and device pair.
     */
    fun isEmulator(): Boolean {
        return (Build.FINGERPRINT.startsWith("google/sdk_gphone_")
                && Build.FINGERPRINT.endsWith(":user/release-keys")
                && Build.MANUFACTURER == "Google" && Build.PRODUCT.startsWith("sdk_gphone_") && Build.BRAND == "google"
                || Build.MODEL.contains("Emulator")
                ||  Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HOST.startsWith("Build")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                        || "google_sdk" == Build.PRODUCT)
    }

    /**
     * Submits the video through createVideoSubs. On success, coins are always updated, but the
     * video id and total_videos are recorded locally only when allowDuplicate is false.
     */
    suspend fun setVideoData( video : VideoData, allowDuplicate: Boolean ) : ResultData {
        try {

            val map = hashMapOf(
                "videoId" to video.id,
                "userId" to user.id,
                "allowDuplicate" to allowDuplicate,
                "duration" to video.duration,
                "views" to video.views,
                "appCode" to 51
            )

            var result =
                functions
                    .getHttpsCallable("createVideoSubs")
                    .call(map)
                    .await()


            var output: ChangeVideoData = Gson().fromJson(
                Gson().toJson(result.data).toString(),
                ChangeVideoData::class.java
            )

            if (output.success) {
                user.coins = output.coins
                if (!allowDuplicate)
                {
                    user.videos.add(output.videoId)
                    user.total_videos = output.videoSize
                }
                return ResultData(true,"")
            }
            return ResultData(false,output.message)
        }
        catch (e: Exception) {
            return ResultData(false,e.message)
        }
    }

    /**
     * Sends the ad outcome to showVideoAd and returns the parsed reply; no local state changes
     * here, and any exception gives a fixed failure result.
     */
    suspend fun showVideoAds(
        adShown: Boolean,
        adAction: Int,
        showVideo: Boolean
    )
    : VideoAdsResultData
    {
        try {

            val map = hashMapOf(
                "userId" to user.id,
                "adShown" to adShown,
                "adAction" to adAction,
                "showVideo" to showVideo
            )

            val result=
                functions
                    .getHttpsCallable("showVideoAd")
                    .call(map)
                    .await()

            return Gson().fromJson(Gson().toJson(result.data).toString(),
                VideoAdsResultData::class.java)
        } catch (e: Exception) {
            return VideoAdsResultData(false, "Unexpected error")
        }
    }

    /**
     * Creates or loads the Firestore user for currentUser. A new account takes its profile fields
     * from the auth user, with empty strings for nulls, and is then registered through createUser.
     * A referral code is checked only on creation or for an existing user whose referred_by is
     * empty.
     */
    suspend fun setUserData(refer: String)
    {
        try {



            var doc = db.collection("users")
                .document(currentUser!!.uid)
                .get()
                .await()
            if (!doc.exists()) {

                user.name = if (currentUser?.displayName == null) "" else currentUser?.displayName.toString()
                user.email = if (currentUser?.email == null) "" else currentUser?.email.toString()
                user.id = if (currentUser?.uid == null) "" else currentUser?.uid.toString()
                user.profile_pic = if (currentUser?.photoUrl == null) "" else currentUser?.photoUrl.toString()

                // New account: give it a unique referral code, then register it
                user.referral_code = GlobalScope.async { createReferCode() }.await()

                GlobalScope.async { createUser() }.await()

                if (refer.isNotEmpty()) {
                    GlobalScope.async { checkForReferral(refer) }.await()
                }
            }
            else {
                user = doc.toObject()!!
                if (user.referred_by.isEmpty() && refer.isNotEmpty()) {
                    GlobalScope.async { checkForReferral(refer) }.await()
                }
            }
            // Reached only when every step above finished. An exception leaves Signin_Fail and is
            // not rethrown, so sigIn still goes on to return success.
            authStatus = "Database_Set"
        }
        catch (e: Exception) {
            authStatus = "Signin_Fail"
        }
    }

    suspend fun sigIn(credential: AuthCredential, referCode: String) : ResultData
    {
        try
        {
            // currentUser must be refreshed right after this, because setUserData dereferences it.
            // If sign-in throws, the session is signed out again and the error message is
            // returned.
            auth.signInWithCredential(credential).await()
            currentUser = auth.currentUser
            authStatus = "Auth_Success"
            setUserData(referCode)
            signedIn = true
            return ResultData(true, "")
        }
        catch (e: Exception) {
            auth.signOut()
            authStatus = "Auth_Error"

            return ResultData(false, e.message)
        }

    }



    /**
     * Compares the built-in number 51 with versionId in version/stable_version. A versionId of 50
     * or 51 gives an empty string, while 52 gives the document's message. A missing document also
     * gives an empty string, and read errors reach the caller.
     */
    suspend fun isStableVersion(): String {
        var doc = db.collection("version").document("stable_version").get().await()

        if(doc.exists())
        {
            var stable = doc.toObject<VersionData>()!!

            if (51 >= stable.versionId)
            {
                return ""
            }
            else {
                return stable.message
            }
        }
        return ""

    }



}
