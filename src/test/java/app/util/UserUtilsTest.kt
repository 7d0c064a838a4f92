/*
 * Tests UserUtils' account, referral, video, coin and ad operations against Firestore, reading the
 * stored documents back to check each write. UserUtils keeps the session, user, config and
 * video-paging counters as shared state, so setUp clears each of them before every test and
 * tearDown removes the Firebase app instances. Helpers turn a "collection/id" path into a document
 * reference, write fields by merge and run suspend calls through runBlocking. user() brings the
 * app to its state after start: signed in, with the given coins and the config loaded. The worked
 * numbers below use the config's coinRatio of 10.
 */
package app.util

import android.net.Uri
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.auth.AuthCredential
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import fenrotix.apps.fennelin.data.AdConfigData
import fenrotix.apps.fennelin.data.ConfigData
import fenrotix.apps.fennelin.data.UserData
import fenrotix.apps.fennelin.data.VideoData
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserUtilsTest {
    private val db = FirebaseFirestore.getInstance()

    @Before
    fun setUp() {
        FirebaseFirestore.resetForTest()
        UserUtils.resetSession()
        UserUtils.user = UserData()
        UserUtils.config = ConfigData()
        UserUtils.hasMoreVideos = true
        UserUtils.failedVideoFetches = 0
    }

    @After
    fun tearDown() = FirebaseApp.clearInstancesForTest()

    /**
     * Runs a suspend call to completion on the test thread and returns its result.
     */
    private fun <T> run(block: suspend () -> T) = runBlocking { block() }

    /**
     * Splits at the first slash, so "users/u" gives collection users and document u. A path
     * without a slash uses the whole string for both parts.
     */
    private fun ref(path: String) = db.collection(path.substringBefore('/')).document(path.substringAfter('/'))

    private fun doc(path: String): DocumentSnapshot = ref(path).get().result

    private fun put(path: String, vararg fields: Pair<String, Any?>) {
        ref(path).set(hashMapOf(*fields), SetOptions.merge())
    }

    /**
     * The photo Uri is built from the uid, and the test expects sign-in to store it as
     * profile_pic.
     */
    private fun signIn(uid: String, refer: String = "") =
        run { UserUtils.sigIn(AuthCredential(uid, "N$uid", "$uid@x.test", Uri.parse("https://p/$uid")), refer) }

    // Signed in with these coins and the config loaded, as the app is after start.
    private fun user(uid: String, coins: Int) {
        signIn(uid)
        put("users/$uid", "coins" to coins)
        run { UserUtils.getUserData() }
        run { UserUtils.getConfigData() }
    }

    /**
     * Writes an active video owned by owner with no views counted yet; extra fields such as
     * priority are merged in.
     */
    private fun video(id: String, owner: String, duration: Int, views: Int, vararg more: Pair<String, Any?>) =
        put("videos/$id", "id" to id, "user_Id" to owner, "duration" to duration, "views" to views,
            "current_View" to 0, "active" to true, *more)

    /**
     * A Timestamp m minutes from now; a negative m gives a time in the past.
     */
    private fun inMinutes(m: Int) = Timestamp(Date(System.currentTimeMillis() + m * 60_000L))

    @Test
    fun signInCreatesTheUserAndAppliesAReferralCodeOnce() {
        signIn("ref")
        val code = doc("users/ref").get("referral_code") as String
        // The session is reset between sign-ins so the second one starts fresh.
        UserUtils.resetSession()
        assertTrue(signIn("new", code).success)
        assertEquals("Database_Set", UserUtils.authStatus)
        assertTrue(UserUtils.signedIn)
        val stored = doc("users/new")
        // The new user starts with 50 coins and has referred_by set to the referrer's uid.
        assertEquals(listOf("Nnew", "new@x.test", "https://p/new", "ref", 50),
            listOf("name", "email", "profile_pic", "referred_by", "coins").map { stored.get(it) })
        assertTrue((stored.get("referral_code") as String).matches(Regex("[A-Za-z0-9]{8}")))
        assertEquals(50, UserUtils.user.coins)
        assertEquals(listOf("new"), doc("users/ref").get("referred"))
        // Signing in again with a code changes nothing: the user is already referred.
        UserUtils.resetSession()
        signIn("new", code)
        assertEquals(listOf(50, 50), listOf("new", "ref").map { doc("users/$it").get("coins") })
    }

    @Test
    fun createReferCodeGivesACodeNoUserHolds() {
        val code = run { UserUtils.createReferCode() }
        assertTrue(code.matches(Regex("[A-Za-z0-9]{8}")))
        // The query proves that no user document holds the new code.
        assertTrue(db.collection("users").whereEqualTo("referral_code", code).get().result.documents.isEmpty())
    }

    @Test
    fun getUserDataLoadsTheUserAndDeleteAccountRemovesIt() {
        signIn("u")
        put("users/u", "coins" to 70, "active_subscription_token" to "tok", "vip_expiry_time" to inMinutes(5))
        UserUtils.user = UserData()
        // The load returns true, and the vip_expiry_time five minutes ahead makes vip true.
        assertTrue(run { UserUtils.getUserData() })
        assertEquals(listOf("u", 70, true), listOf(UserUtils.user.id, UserUtils.user.coins, UserUtils.user.vip))
        assertTrue(run { UserUtils.deleteAccount() }.success)
        assertFalse(doc("users/u").exists())
        // A missing document signs the user out.
        assertFalse(run { UserUtils.getUserData() })
        assertNull(UserUtils.auth.currentUser)
    }

    @Test
    fun getConfigDataReadsTheConfigAndItsLists() {
        run { UserUtils.getConfigData() }
        val config = run { UserUtils.getConfigData() }
        // The coinRatio of 10 is the divisor in the cost, pay and refund sums of the tests below.
        assertEquals(listOf(10, 20, true), listOf(config.coinRatio, config.off_percent, config.priorityEnabled))
        assertEquals("25", config.view_array[1])
        assertEquals(listOf("coins_1000", "coins_5000"), config.in_app_purchase.map { it.product_id })
        assertEquals("", config.in_app_subscription.single().product_value)
        assertEquals(listOf(AdConfigData(5, 24), AdConfigData(3, 12)), config.adconfig)
    }

    @Test
    fun isStableVersionGivesTheMessageOnlyForANewerVersion() {
        // With the seeded version the result is empty. Once versionId is raised to 52, the message
        // stored in that document is returned.
        assertEquals("", run { UserUtils.isStableVersion() })
        put("version/stable_version", "versionId" to 52)
        assertEquals(doc("version/stable_version").get("message"), run { UserUtils.isStableVersion() })
    }

    @Test
    fun getVideosThenUpdateVideoDataCountsTheViewAndPaysTheViewer() {
        video("v1", "o", 60, 2)
        video("v2", "o", 45, 1, "priority" to 5)
        video("mine", "w", 60, 2)
        user("w", 0)
        // The video mine is owned by the viewer w and is left out. v2, the only video with a
        // priority, comes first.
        val videos = run { UserUtils.getVideos() }
        assertEquals(listOf("v2", "v1"), videos.map { it.id })
        // Viewing v1 (60 s) pays 60 / 10 = 6 coins, both in memory and in the store.
        assertTrue(run { UserUtils.updateVideoData(videos[1]) }.success)
        assertEquals(6, UserUtils.user.coins)
        assertEquals(6, doc("users/w").get("coins"))
        val v1 = doc("videos/v1")
        // One of v1's two views is counted, the viewer is recorded in seen_by, and the video stays
        // active.
        assertEquals(listOf(1, listOf("w"), true), listOf("current_View", "seen_by", "active").map { v1.get(it) })
        // v1, already seen by w, is no longer offered.
        assertEquals(listOf("v2"), run { UserUtils.getVideos() }.map { it.id })
        // A video seen already pays nothing; the last view ends a promotion.
        assertFalse(run { UserUtils.updateVideoData(videos[1]) }.success)
        // v2 (45 s) pays 45 / 10 = 4 with the remainder dropped, so w has 6 + 4 = 10. Its single
        // view ends the promotion.
        run { UserUtils.updateVideoData(videos[0]) }
        assertEquals(10, doc("users/w").get("coins"))
        assertEquals(false, doc("videos/v2").get("active"))
    }

    @Test
    fun fiveFailedFetchesEndHasMoreVideos() {
        user("w", 0)
        repeat(4) { run { UserUtils.getVideos() } }
        video("v", "o", 60, 1)
        // Four empty fetches have gone before, and a fetch that finds the one video resets the
        // failure count to 0.
        assertEquals(1, run { UserUtils.getVideos() }.size)
        assertEquals(0, UserUtils.failedVideoFetches)
        run { UserUtils.updateVideoData(VideoData("v")) }
        // Once v is viewed it is no longer offered, so these four empty fetches still leave
        // hasMoreVideos set, and the fifth clears it.
        repeat(4) { run { UserUtils.getVideos() } }
        assertTrue(UserUtils.hasMoreVideos)
        assertTrue(run { UserUtils.getVideos() }.isEmpty())
        assertFalse(UserUtils.hasMoreVideos)
    }

    @Test
    fun setVideoDataTakesTheCostAndRefusesTooFewCoinsOrAVideoAlreadyPromoted() {
        user("u", 400)
        // The cost is views × duration / coinRatio: 50 × 60 / 10 = 300, so 400 coins become 100
        // and a is added to videos.
        assertTrue(run { UserUtils.setVideoData(VideoData("a", 60, 50), false) }.success)
        assertEquals(listOf(100, listOf("a")), listOf(UserUtils.user.coins, UserUtils.user.videos))
        assertEquals(listOf(100, listOf("a"), 1), listOf("coins", "videos", "total_videos").map { doc("users/u").get(it) })
        val a = run { UserUtils.getVideoData("a") }!!
        assertEquals(listOf("u", 50, 0, true), listOf(a.user_Id, a.views, a.current_View, a.active))
        assertNull(run { UserUtils.getVideoData("none") })
        // Promoting b would cost another 300 with only 100 left, so it is refused and nothing is
        // written.
        assertFalse(run { UserUtils.setVideoData(VideoData("b", 60, 50), false) }.success)
        assertFalse(doc("videos/b").exists())
        put("users/u", "coins" to 1000)
        // Even with enough coins, promoting a again without the duplicate flag is refused and
        // takes nothing.
        assertFalse(run { UserUtils.setVideoData(VideoData("a", 60, 50), false) }.success)
        assertEquals(1000, doc("users/u").get("coins"))
        // Promoting again is allowed as a duplicate: coins are taken, the list stays.
        assertTrue(run { UserUtils.setVideoData(VideoData("a", 60, 10), true) }.success)
        // 10 × 60 / 10 = 60, so 1000 coins become 940, and the video's views field now holds 10.
        assertEquals(listOf(940, listOf("a")), listOf("coins", "videos").map { doc("users/u").get(it) })
        assertEquals(10, doc("videos/a").get("views"))
    }

    @Test
    fun deleteVideoDataRefundsTheRemainingViewsOfItsOwnerOnly() {
        user("u", 1000)
        put("users/u", "vip_expiry_time" to inMinutes(5))
        run { UserUtils.setVideoData(VideoData("a", 60, 50), false) }
        // VIP: 300 less 20 %.
        assertEquals(760, doc("users/u").get("coins"))
        put("videos/a", "current_View" to 10)
        assertTrue(run { UserUtils.deleteVideoData("a") }.success)
        // 40 views × 60 / 10 = 240, of which a VIP member's video gets 80 %.
        assertEquals(listOf(952, emptyList<String>()), listOf("coins", "videos").map { doc("users/u").get(it) })
        // The refund is 192 (80 % of 240), so 760 + 192 = 952, matched in memory as well.
        assertEquals(952, UserUtils.user.coins)
        assertFalse(doc("videos/a").exists())
        video("b", "o", 60, 5)
        // b belongs to o, not the signed-in u, so deleting it is refused and the document stays.
        assertFalse(run { UserUtils.deleteVideoData("b") }.success)
        assertTrue(doc("videos/b").exists())
    }

    @Test
    fun isSubscriptionActiveFollowsTheVipExpiryTime() {
        user("u", 0)
        // With no expiry the check is false; five minutes ahead it is true; five minutes past it
        // is false again and user.vip is cleared.
        assertFalse(run { UserUtils.isSubscriptionActive() })
        put("users/u", "vip_expiry_time" to inMinutes(5))
        assertTrue(run { UserUtils.isSubscriptionActive() })
        put("users/u", "vip_expiry_time" to inMinutes(-5))
        assertFalse(run { UserUtils.isSubscriptionActive() })
        assertFalse(UserUtils.user.vip)
    }

    @Test
    fun showVideoAdsPaysEachAdAndMakesTheUserWaitAfterTheLast() {
        user("u", 0)
        // The first call has false as its first argument and true as its last; the four calls
        // after it have true first.
        assertTrue(run { UserUtils.showVideoAds(false, 0, true) }.showVideo)
        repeat(4) { assertTrue(run { UserUtils.showVideoAds(true, 0, false) }.showVideo) }
        val last = run { UserUtils.showVideoAds(true, 0, false) }
        // The fifth call with true first ends the round: ad_count is 5, coins total 50 (10 per
        // call), and showVideo turns false.
        assertEquals(listOf(true, false, 50), listOf(last.success, last.showVideo, last.coins))
        val u = doc("users/u")
        assertEquals(listOf(50, 5), listOf(u.get("coins"), u.get("ad_count")))
        // The wait set by the last call ends more than 23 hours from now.
        assertTrue(last.expiry > System.currentTimeMillis() + 23 * 3_600_000L)
        // While that wait runs, a new request is refused with the same expiry, and coins stay at
        // 50.
        val refused = run { UserUtils.showVideoAds(false, 0, true) }
        assertEquals(listOf(false, false, last.expiry), listOf(refused.success, refused.showVideo, refused.expiry))
        assertEquals(50, doc("users/u").get("coins"))
    }

    @Test
    fun updateFCMTokenLoadsTheUserThenStoresTheTokenOnce() {
        signIn("u")
        // The user is cleared so updateFCMToken has to load it before storing the token.
        UserUtils.user = UserData()
        run { UserUtils.updateFCMToken("t1") }
        // A second call with the same token adds nothing to the stored list or to its size.
        run { UserUtils.updateFCMToken("t1") }
        val u = doc("users/u")
        assertEquals(listOf("t1", listOf("t1"), 1), listOf("active_fcm_token", "fcm_tokens", "fcm_token_size").map { u.get(it) })
        // Exactly one device-info entry is stored, in either the allowed list or the blocked list.
        assertEquals(1, listOf("allowed_deviceInfo", "blocked_deviceInfo").sumOf { (u.get(it) as List<*>).size })
    }
}
