/*
 * Runs AddVideoActivity under Robolectric against the in-memory Firestore and checks both of its
 * modes: the promotion form (cost, VIP price, coin deduction, server refusal, ads) and the
 * analysis screen opened with JUST_DATA (figures, delete with refund, promote again, less-views
 * mail). Before each test the store goes back to its seed, the config is loaded and user u1 gets
 * 200 coins, written both to the store and to UserUtils.user. A test then writes video documents,
 * opens the activity and drives it with click or confirm. Each of these ends in settle, so
 * back-end work and dialogs have finished before anything is asserted. Balances and video fields
 * are read back from the store through doc.
 */
package fenrotix.apps.fennelin.activities

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.util.UserUtils
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import fenrotix.apps.fennelin.R
import fenrotix.apps.fennelin.data.UserData
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The add form and the analysis of AddVideoActivity, against the back-end stand-in's store. */
@RunWith(RobolectricTestRunner::class)
class AddVideoActivityTest {
    /**
     * The process-wide store instance, the same one that resetForTest refills.
     */
    private val db = FirebaseFirestore.getInstance()

    // Seed config: coinRatio 10, off_percent 20, views 10, 25, ..., durations 45, 60, ...
    @Before
    fun setUp() {
        // The reset comes first so that the config load and the seeded user below are not wiped by
        // it.
        FirebaseFirestore.resetForTest()
        runBlocking { UserUtils.getConfigData() }
        user(200)
    }

    /**
     * Clears the Firebase app instances so the next test's fresh Robolectric application can
     * initialise Firebase again.
     */
    @After
    fun tearDown() = FirebaseApp.clearInstancesForTest()

    // The store's user is VIP while vip_expiry_time is ahead.
    private fun user(coins: Int, vip: Boolean = false) {
        // VIP users expire one day (86_400_000 ms) from now; other users expired 1 ms ago.
        val expiry = Timestamp(Date(System.currentTimeMillis() + if (vip) 86_400_000 else -1))
        // Merge writes only these three fields, so calling user() again mid-test changes the
        // balance and leaves the rest of the document alone.
        db.collection("users").document("u1").set(mapOf("id" to "u1", "coins" to coins, "vip_expiry_time" to expiry), SetOptions.merge())
        // Keeps the in-memory user in step with the store document.
        UserUtils.user = UserData(id = "u1", coins = coins, vip = vip)
    }

    /**
     * The extra pairs are added after the defaults, so a pair with the same key wins; for example,
     * "user_Id" to "u2" makes the video someone else's.
     */
    private fun video(id: String, views: Int, seen: Int, active: Boolean, vararg more: Pair<String, Any>) =
        db.collection("videos").document(id).set(mapOf("id" to id, "user_Id" to "u1", "duration" to 30,
            "views" to views, "current_View" to seen, "active" to active) + more, SetOptions.merge())

    /**
     * Splits at the first '/', so "videos/vidB" means collection videos, id vidB. Reading .result
     * at once works only because every task here comes back already complete.
     */
    private fun doc(path: String) = db.collection(path.substringBefore('/')).document(path.substringAfter('/')).get().result

    private fun open(id: String, justData: Boolean = false): AddVideoActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AddVideoActivity::class.java).putExtra("VIDEO_ID", id)
        if (justData) intent.putExtra("JUST_DATA", true)
        // setup() takes the activity through create, start, resume and visible; settle then lets
        // its first loads finish.
        return Robolectric.buildActivity(AddVideoActivity::class.java, intent).setup().get().also { settle() }
    }

    // Runs main-thread work and waits for back-end calls on other threads while progress shows.
    private fun settle() {
        // Each round advances the main looper 20 ms of virtual time. The loop stops once no dialog
        // is showing or the latest one is cancelable, which marks a message rather than progress.
        // Otherwise it sleeps 10 ms so that other threads can move on, and it gives up after 200
        // rounds.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog == null || !dialog.isShowing || shadowOf(dialog).isCancelable) return
            Thread.sleep(10)
        }
    }

    /**
     * Throws when no dialog has been shown yet.
     */
    private fun msg() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    private fun AddVideoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AddVideoActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun AddVideoActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        settle()
    }

    /**
     * The cast fails if the latest dialog is not an androidx AlertDialog.
     */
    private fun AddVideoActivity.confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /**
     * Numbers within Int range come back from the store as Integer, so comparing them with Int
     * literals works.
     */
    private fun coins() = doc("users/u1").get("coins")

    /**
     * Order: views, duration, current_View, active.
     */
    private fun fields(id: String) = listOf("views", "duration", "current_View", "active").map { doc("videos/$id").get(it) }

    @Test
    fun addVideoTakesCoinsAndClosesScreen() {
        val a = open("vidA")
        assertEquals("200", a.text(R.id.coins))
        // 10 views x 45 s / 10 = 45 coins; VIP 20 % off
        assertEquals(listOf("45", "36"), listOf(a.text(R.id.cost), a.text(R.id.vip_cost)))
        // Index 1 picks the second seed option of each list: 25 views and 60 s.
        a.findViewById<Spinner>(R.id.views_spinner).setSelection(1)
        a.findViewById<Spinner>(R.id.time_spinner).setSelection(1)
        // Spinner selection callbacks are posted to the looper, so the costs update only after
        // this.
        settle()
        // 25 × 60 / 10 = 150, and 150 less 20 % is 120.
        assertEquals(listOf("150", "120"), listOf(a.text(R.id.cost), a.text(R.id.vip_cost)))
        a.click(R.id.vip_cost_text)
        val money = shadowOf(a).nextStartedActivity
        assertEquals(MoneyActivity::class.java.name, money.component!!.className)
        assertTrue(money.getBooleanExtra("BECOME_VIP", false))

        a.click(R.id.done)
        assertTrue(a.isFinishing)
        // 200 − 150 = 50.
        assertEquals(50, coins())
        assertEquals("50", a.text(R.id.coins))
        // The video is stored with the chosen 25 views and 60 s, current_View is reset to 0 and
        // the video is active.
        assertEquals(listOf(25, 60, 0, true), fields("vidA"))
    }

    @Test
    fun doneNeedsEnoughCoinsAndExactlyEnoughIsEnough() {
        // 44 is one coin short of the 45-coin default cost.
        user(44)
        val a = open("vidA")
        a.click(R.id.done)
        assertEquals(a.getString(R.string.sorry_less_coin), msg())
        assertFalse(a.isFinishing)
        // The test expects Done to use the new balance without the screen being reopened.
        user(45)
        a.click(R.id.done)
        assertTrue(a.isFinishing)
        assertEquals(0, coins())
    }

    @Test
    fun vipUserPaysTheDiscountAndSeesNoAds() {
        // 36 is the VIP price of the default 45-coin promotion, so the balance ends at exactly 0.
        user(36, vip = true)
        // A count that would give an interstitial to a non-VIP user; a VIP user still gets none.
        AddVideoActivity.interstitialCounter = 1
        val a = open("vidA")
        assertFalse(a.shown(R.id.banner_container))
        assertNull(a.interstitial)
        a.click(R.id.done)
        assertTrue(a.isFinishing)
        assertEquals(0, coins())
    }

    @Test
    fun nonVipUserGetsBannerAndAnInterstitialEverySecondOpening() {
        // Starting from 0, the first opening has no interstitial, the second has one and the third
        // has none.
        AddVideoActivity.interstitialCounter = 0
        val first = open("vidA")
        assertTrue(first.shown(R.id.banner_container))
        assertNull(first.interstitial)
        assertNotNull(open("vidA").interstitial)
        assertNull(open("vidA").interstitial)
    }

    /**
     * Depth-first search for the first WebView in the tree; gives null when there is none.
     */
    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun serverRefusalAndPlayerErrorKeepTheScreenOpen() {
        // An active video with 10 views already exists, so a new promotion of it is refused.
        video("vidA", 10, 0, true)
        val a = open("vidA")
        a.click(R.id.done)
        assertEquals("This video is already being promoted", msg())
        assertFalse(a.isFinishing)
        // The refusal takes no coins.
        assertEquals(200, coins())

        // Android's connectivity broadcast lets the player load its page.
        a.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        settle()
        (shadowOf(webView(a.findViewById(R.id.youtube_player_view))!!).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).sendError("100")
        settle()
        a.click(R.id.done)
        assertEquals("VIDEO_NOT_FOUND", msg())
        assertFalse(a.isFinishing)
    }

    @Test
    fun analyseVideoShowsItsFigures() {
        // 100 views ordered, 40 seen, 30 s each.
        video("vidB", 100, 40, true)
        val a = open("vidB", justData = true)
        assertEquals("Analyse Video", a.text(R.id.title))
        assertTrue(a.shown(R.id.analyse_video))
        assertFalse(a.shown(R.id.add_video))
        assertEquals("40/100", a.text(R.id.seen_data))
        // Seen views times duration: 40 × 30 = 1200.
        assertEquals("1200", a.text(R.id.duration_data))
        assertFalse(a.shown(R.id.playback_error) || a.shown(R.id.views_incomplete))
    }

    @Test
    fun missingVideoOffersRetry() {
        // There is no document with this id.
        val a = open("none", justData = true)
        assertEquals(a.getString(R.string.error_in_loading_data), msg())
    }

    @Test
    fun deleteRefundsTheViewsToComeAndCloses() {
        video("vidB", 100, 40, true)
        val a = open("vidB", justData = true)
        a.click(R.id.delete_video)
        // 60 views x 30 s / 10
        assertEquals(a.getString(R.string.delete_video_msg) + "\n180 coins will be refunded.", msg())
        a.confirm()
        assertTrue(a.isFinishing)
        // 200 + 180 = 380.
        assertEquals(380, coins())
        assertFalse(doc("videos/vidB").exists())
    }

    @Test
    fun refundRulesAndDeleteRefusal() {
        // A VIP video's refund is the 180 less 20 %, which is 144.
        video("vip", 100, 40, true, "vip_member" to true)
        // Inactive and owned by u2; it gets the plain message with no refund line, and the delete
        // is refused.
        video("stopped", 100, 40, false, "user_Id" to "u2")
        val vip = open("vip", justData = true)
        vip.click(R.id.delete_video)
        assertEquals(vip.getString(R.string.delete_video_msg) + "\n144 coins will be refunded.", msg())
        val stopped = open("stopped", justData = true)
        stopped.click(R.id.delete_video)
        assertEquals(stopped.getString(R.string.delete_video_msg), msg())
        stopped.confirm()
        assertEquals("This video is not yours", msg())
        assertFalse(stopped.isFinishing)
    }

    @Test
    fun promoteAgainReopensTheFormWithTheOldDuration() {
        // Inactive with an error, so the screen shows the error and Promote again but not Enable
        // again.
        video("vidC", 100, 40, false, "error_message" to "Video unavailable")
        val a = open("vidC", justData = true)
        assertEquals("Video unavailable", a.text(R.id.playback_error))
        assertTrue(a.shown(R.id.playback_error) && a.shown(R.id.promote_again))
        assertFalse(a.shown(R.id.enable_again))
        a.click(R.id.promote_again)
        assertTrue(a.shown(R.id.add_video) && a.shown(R.id.time_duration))
        assertFalse(a.shown(R.id.analyse_video) || a.shown(R.id.time_spinner))
        // The stored 30 s is kept and cannot be chosen: 10 views × 30 / 10 = 30 coins.
        assertEquals(listOf("30", "30"), listOf(a.text(R.id.time_duration), a.text(R.id.cost)))
        a.click(R.id.done)
        assertTrue(a.isFinishing)
        // 200 − 30 = 170.
        assertEquals(170, coins())
        assertEquals(listOf(10, 30, 0, true), fields("vidC"))

        // Fully seen (100/100) and inactive, so Promote again starts a new form screen for the
        // same id instead of switching this one over.
        video("vidD", 100, 100, false)
        val done = open("vidD", justData = true)
        done.click(R.id.promote_again)
        val form = shadowOf(done).nextStartedActivity
        assertEquals(AddVideoActivity::class.java.name, form.component!!.className)
        assertEquals("vidD", form.getStringExtra("VIDEO_ID"))
        assertFalse(form.hasExtra("JUST_DATA"))
    }

    @Test
    fun reportLessViewsMailsTheVideo() {
        // A fully seen, inactive video offers the less-views report.
        video("vidD", 100, 100, false)
        val a = open("vidD", justData = true)
        a.click(R.id.views_incomplete)
        val mail = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:", "Less Views", "Video vidD did not get the 100 views it was promoted for."),
            listOf(mail.action, mail.dataString, mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_TEXT)))
        assertEquals("contact@promoter.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }
}
