/*
 * Drives MoneyActivity under Robolectric and checks the VIP and coin screens end to end, from the
 * shown texts through billing answers to the user's stored state. Firestore and BillingStore are
 * reset before and after each test, and setUp signs in u1 with 120 coins before any screen opens.
 * Each test opens the activity with one boolean extra, whose name is also the fragment tag that
 * vip looks up. Answers arrive from background work, so settle alternates idling the main looper
 * with short real sleeps. assertDialog polls until the expected message appears before it checks
 * the title and the message.
 */
package app.billing.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.util.UserUtils
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.Purchase
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.AuthCredential
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import fenrotix.apps.fennelin.R
import fenrotix.apps.fennelin.activities.MoneyActivity
import fenrotix.apps.fennelin.data.ConfigData
import fenrotix.apps.fennelin.data.UserData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** MoneyActivity with each extra, for a signed-in user "u1" with 120 coins and the seed config. */
@RunWith(RobolectricTestRunner::class)
class MoneyScreenTest {

    @Before
    fun setUp() {
        FirebaseFirestore.resetForTest()
        BillingStore.reset()
        UserUtils.resetSession()
        UserUtils.user = UserData()
        UserUtils.config = ConfigData()
        // The coins are written after sign-in creates u1's document and before getUserData, so
        // UserUtils.user already holds 120 when a screen fills its toolbar.
        runBlocking {
            UserUtils.sigIn(AuthCredential("u1", "Ann", "ann@x.test", null), "")
            put("coins" to 120)
            UserUtils.getUserData()
            UserUtils.getConfigData()
        }
    }

    @After
    fun tearDown() {
        BillingStore.reset()
        FirebaseApp.clearInstancesForTest()
    }

    /**
     * A merge changes only the named fields and keeps the rest of u1's document.
     */
    private fun put(vararg fields: Pair<String, Any?>) {
        FirebaseFirestore.getInstance().collection("users").document("u1").set(hashMapOf(*fields), SetOptions.merge())
    }

    /**
     * Builds the activity without running any lifecycle step, so a test can call setup() or go
     * step by step.
     */
    private fun open(extra: String): ActivityController<MoneyActivity> = Robolectric.buildActivity(
        MoneyActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MoneyActivity::class.java).putExtra(extra, true)
    )

    // Background work (Default dispatcher) finishes, then the main looper runs what it posted.
    private fun settle(done: () -> Boolean = { false }) {
        // Runs at most 40 rounds. Each round advances the main looper by 20 ms of its clock, then
        // sleeps 10 ms of real time. With the default done it runs all 40 rounds, about 0.4 s of
        // real sleep.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * Null when no dialog has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun text(view: View?, id: Int) = view?.findViewById<TextView>(id)?.text?.toString()

    private fun assertDialog(title: String, message: String) {
        // Waits on the message only; the title is read once that message has appeared.
        settle { text(dialog()?.window?.decorView, android.R.id.message) == message }
        assertEquals(title, text(dialog()?.window?.decorView, androidx.appcompat.R.id.alertTitle))
        assertEquals(message, text(dialog()?.window?.decorView, android.R.id.message))
    }

    /**
     * The tag is the same string as the extra passed to open.
     */
    private fun vip(c: ActivityController<MoneyActivity>) =
        c.get().supportFragmentManager.findFragmentByTag("BECOME_VIP") as VipFragment

    private fun shown(c: ActivityController<MoneyActivity>, id: Int) = c.get().findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun vipScreenListsTheConfiguredSubscriptionsAndATappedOneEndsCancelled() {
        open("BECOME_VIP").setup().use { c ->
            settle()
            val screen = c.get().window.decorView
            // The toolbar shows the screen title and u1's 120 coins. A user without VIP sees the
            // Inactive status.
            assertEquals(listOf("Become VIP", "120", "Get 20% off on all campaigns", "Inactive"),
                listOf(R.id.title, R.id.coins, R.id.off_percent_text, R.id.vip_status_txt).map { text(screen, it) })
            val list = c.get().findViewById<RecyclerView>(R.id.in_app_purchase_list)
            assertTrue(shown(c, R.id.in_app_purchase_list) && !shown(c, R.id.try_again))
            assertEquals(1, list.adapter!!.itemCount)
            assertEquals("vip_monthly", text(list.getChildAt(0), R.id.sku_title))

            // The test expects the store to answer this flow as cancelled: the cancel dialog shows
            // and VIP stays off.
            list.getChildAt(0).performClick()
            assertDialog("Purchase cancelled", "You cancelled the purchase.")
            assertFalse(UserUtils.user.vip)
        }
    }

    @Test
    fun heldPurchaseIsAcknowledgedVerifiedAndMakesTheUserVip() {
        BillingStore.addPurchase("vip_monthly", "token-1")
        // The activity is created and started but not resumed, so the coin change below lands
        // between the first toolbar fill and the handling of the held purchase.
        val c = open("BECOME_VIP").create().start()
        UserUtils.user.coins = 170 // changed since the toolbar was filled: a verified purchase refreshes it
        c.postCreate(null).resume().visible()
        assertDialog("Congratulations", "You are now a VIP member.")
        assertTrue(UserUtils.user.vip)
        assertEquals("token-1", UserUtils.user.active_subscription_token)
        // vip_expiry_time must be set and lie in the future.
        assertTrue(UserUtils.user.vip_expiry_time!!.toDate().time > System.currentTimeMillis())
        assertEquals(listOf("Active", "170"), listOf(R.id.vip_status_txt, R.id.coins).map { text(c.get().window.decorView, it) })
        c.close()
    }

    @Test
    fun rewardedVideoButtonAsksTheServer() {
        open("BUY_COINS").setup().use { c ->
            assertEquals(listOf("Buy Coins", "120"), listOf(R.id.title, R.id.coins).map { text(c.get().window.decorView, it) })
            val button = c.get().findViewById<View>(R.id.watch_video)
            // Allowed, but no ad service has a video loaded.
            button.performClick()
            // This alert has an empty title; only the message tells the cases apart.
            assertDialog("", "No video ad is available right now. Please try later.")
            // Refused while the user's wait for the next round runs.
            put("show_video_ad_expiry_time" to System.currentTimeMillis() + 3_600_000L)
            button.performClick()
            assertDialog("", "No more videos for now, come back later")
        }
    }

    @Test
    fun billingUnavailableShowsTheErrorAndTryAgainReloads() {
        // setup() below connects while billing is unavailable, so the error state is shown first.
        BillingStore.available = false
        open("BECOME_VIP").setup().use { c ->
            settle()
            assertTrue(shown(c, R.id.in_app_error) && shown(c, R.id.try_again) && !shown(c, R.id.in_app_purchase_list))
            BillingStore.available = true
            // Try again reconnects now that the store is available, which hides the error and
            // shows the list.
            c.get().findViewById<View>(R.id.try_again).performClick()
            settle()
            assertTrue(!shown(c, R.id.in_app_error) && !shown(c, R.id.try_again) && shown(c, R.id.in_app_purchase_list))
        }
    }

    @Test
    fun verifyVipRefusingClearsVipAndShowsTheServerMessage() {
        open("BECOME_VIP").setup().use { c ->
            settle()
            // VIP is set by hand so the test can see the refusal clear it.
            UserUtils.user.vip = true
            // Acknowledged, but the store no longer holds the purchase when the server checks it.
            PurchaseListener(vip(c), Purchase("vip_monthly", "refunded"))
                .onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
            assertDialog("Purchase error", "This purchase could not be verified")
            assertFalse(UserUtils.user.vip)
        }
    }

    @Test
    fun answersReachingADetachedFragmentShowNothing() {
        BillingStore.addPurchase("vip_monthly", "token-1")
        val c = open("BECOME_VIP").create().start()
        val fragment = vip(c)
        // Destroying the screen while the connection and VIP status are still pending leaves the
        // fragment detached when they answer.
        c.destroy()
        settle() // the billing connection and the VIP status answer after the screen is gone
        // Each call below reaches the detached fragment directly, and none of them may open a
        // dialog.
        fragment.updateVipStatus()
        fragment.updateViews()
        fragment.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        PurchaseListener(fragment, Purchase("vip_monthly", "t"))
            .onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"))
        settle()
        assertNull(dialog())
    }
}
