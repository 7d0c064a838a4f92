/*
 * Shows a screen for promoting a video by its id or, when the intent carries JUST_DATA, for
 * analysing it through AnalyseVideoUpdater. The fields durationSeconds and viewsCount hold the
 * chosen duration and views. updateCostUi and the done button both read them to compute the coin
 * price, and a SpinnerSelectionListener built with this activity is attached to both spinners. The
 * YouTube player loads the same id, and any player error blocks saving. Saving runs
 * UserUtils.setVideoData off the main thread, then refreshes the coin count and either finishes or
 * shows the failure. Non-VIP users get a banner and, on every second opening, an interstitial.
 */
package fenrotix.apps.fennelin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import app.util.UserUtils
import app.fennelin.addvideo.AnalyseVideoUpdater
import app.fennelin.addvideo.BaseActivity
import app.fennelin.addvideo.SpinnerSelectionListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import kotlinx.android.synthetic.main.add_video_activity.*
import kotlinx.android.synthetic.main.add_video_activity.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import fenrotix.apps.fennelin.R
import fenrotix.apps.fennelin.data.VideoData

class AddVideoActivity : BaseActivity() {

    /**
     * Defaults until changed; the price always starts from durationSeconds * viewsCount, so 60 *
     * 10 gives 600 before division by coinRatio.
     */
    var durationSeconds = 60
    var viewsCount = 10
    /**
     * Filled only by the player's onError; while it is non-empty the done button shows
     * DialogSetup(1), which displays this text.
     */
    var errorMessage = ""

    /**
     * Stays null for VIP users and on odd openings.
     */
    var interstitial: MoPubInterstitial? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_video_activity)

        // VIP users never load the banner; everyone else loads it here.
        if (UserUtils.user.vip) {
            banner_container.visibility = View.GONE
        } else {
            banner_container.visibility = View.VISIBLE
            banner_container.adUnitId = "YOUR_MOPUB_BANNER_AD_UNIT_ID"
            banner_container.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50)
            banner_container.loadAd()
        }

        val videoId = intent.getStringExtra("VIDEO_ID")

        toolbar.apply {
            setSupportActionBar(toolbar)
            // Only the presence of JUST_DATA is checked, never its value; the same check is passed
            // to setVideoData when saving.
            if (intent.hasExtra("JUST_DATA")) {
                (this as View).title.text = getString(R.string.analyse_video)
                // Both branches force-unwrap VIDEO_ID, so starting this screen without that extra
                // throws during onCreate.
                val analysedVideoId = videoId!!

                add_video.visibility = View.GONE
                analyse_video.visibility = View.VISIBLE

                GlobalScope.launch(Dispatchers.Main) {
                    AnalyseVideoUpdater(this@AddVideoActivity, analysedVideoId).invoke()
                }

                Bundle().apply {
                    putString("Current_Tab", "Analyse_Video")
                    firebaseAnalytics.logEvent("Current_Screen", this)
                }
            } else {
                (this as View).title.text = getString(R.string.add_video)

                updateAddVideoUI(videoId!!, true)

                Bundle().apply {
                    putString("Current_Tab", "Add_Video")
                    firebaseAnalytics.logEvent("Current_Screen", this)
                }
            }
        }

        updateCoinsUi()

        lifecycle.addObserver(youtube_player_view)

        youtube_player_view.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {

            override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
                errorMessage = error.toString()
            }

            override fun onReady(youTubePlayer: YouTubePlayer) {
                // Plays the same id from the start, 0 seconds.
                youTubePlayer.loadVideo(videoId!!, 0F)
            }
        })

        // Incremented before the test, so the first opening makes 1 (no ad) and the second makes 2
        // (ad).
        interstitialCounter++

        if (interstitialCounter % 2 == 0) {
            if(!UserUtils.user.vip) {
                interstitial = MoPubInterstitial(this, "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID").apply {

                    setInterstitialAdListener(object : MoPubInterstitial.InterstitialAdListener {
                        override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
                            // Shown only from the loaded callback, through the activity field
                            // rather than the callback parameter.
                            this@AddVideoActivity.interstitial?.show()  //show MoPub interestial, if loaded
                        }

                        override fun onInterstitialFailed(
                                interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {
                        }

                        override fun onInterstitialShown(interstitial: MoPubInterstitial?) {}

                        override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
                            this@AddVideoActivity.interstitial?.destroy()
                        }

                        override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
                            // The interstitial is destroyed after either a click or a dismissal.
                            this@AddVideoActivity.interstitial?.destroy()
                        }
                    })
                }
                interstitial?.load()
            }
        }

        vip_cost_text.setOnClickListener {
            startActivity(Intent(this, MoneyActivity::class.java).apply {
                putExtra("BECOME_VIP", true)
            })
        }
    }

    override fun onDestroy() {
        banner_container?.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate as well as on each return, so the price is first drawn here and
        // redrawn after, for example, coming back from MoneyActivity.
        updateCostUi()
    }

    fun updateCostUi() {
        val cost = durationSeconds * viewsCount

        // With the defaults and a coinRatio of 10, this gives 600 / 10 = 60 coins.
        val coinCost = cost / UserUtils.config.coinRatio

        coinCost.toString().also { this.cost.text = it }
        vip_cost_text.text = getString(R.string.vip_cost, UserUtils.config.off_percent, "%%").format()


        // Non-VIP users get the become-VIP prompt appended on a second line.
        if(!UserUtils.user.vip) vip_cost_text.text = "${vip_cost_text.text}\n${getString(R.string.become_vip)}?"

        // Discounted VIP price, rounded: 60 coins at off_percent 20 gives 60 - 12 = 48.
        Math.round(coinCost.toFloat() - UserUtils.config.off_percent / 100F * coinCost).toString().also { vip_cost.text = it }
    }

    fun updateCoinsUi() {
        UserUtils.user.coins.toString().also { toolbar.coins.text = it }
    }

    /**
     * When operation is true the duration is picked from time_spinner; when false the fixed
     * time_duration and promotion text are shown instead, and only the views spinner is offered.
     */
    fun updateAddVideoUI(videoId: String, operation: Boolean) {
        add_video.visibility = View.VISIBLE
        analyse_video.visibility = View.GONE

        val viewsArray = UserUtils.config.view_array

        val viewsAdapter = ArrayAdapter(this@AddVideoActivity, android.R.layout.simple_spinner_item, viewsArray)

        viewsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        views_spinner.adapter = viewsAdapter
        views_spinner.onItemSelectedListener = spinnerListener

        if (operation) {
            time_spinner.visibility = View.VISIBLE
            time_duration.visibility = View.GONE
            time_promotion_text.visibility = View.GONE

            val durationArray = UserUtils.config.duration_array

            val durationAdapter = ArrayAdapter(this@AddVideoActivity, android.R.layout.simple_spinner_item, durationArray)

            durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            time_spinner.adapter = durationAdapter
            time_spinner.onItemSelectedListener = spinnerListener

            time_spinner.setSelection(0)
        } else {
            time_spinner.visibility = View.GONE
            time_duration.visibility = View.VISIBLE
            time_promotion_text.visibility = View.VISIBLE
        }

        // Both spinners start on their first entry.
        views_spinner.setSelection(0)

        done.setOnClickListener {

            // A player error takes priority over the coin check.
            if (errorMessage.isEmpty()) {
                // Same formula as updateCostUi, recomputed at click time from the current fields.
                val cost = durationSeconds * viewsCount / UserUtils.config.coinRatio

                val condition = if (UserUtils.user.vip)
                    // Exactly the required coins is enough. VIP users are checked against the
                    // unrounded discounted cost, which can differ from the rounded figure on screen.
                    UserUtils.user.coins >= cost - cost.toFloat() * (UserUtils.config.off_percent / 100F)
                else
                    UserUtils.user.coins >= cost

                if (condition) {
                    val videoData = VideoData(videoId, durationSeconds, viewsCount, 0, "")

                    // Runs on the main dispatcher so the progress dialog and the later UI calls
                    // touch views on the UI thread.
                    GlobalScope.launch(Dispatchers.Main) {
                        showProgress(getString(R.string.adding_video))

                        // The save runs on the Default dispatcher; await suspends the main
                        // coroutine without blocking the thread.
                        val deferred = GlobalScope.async(Dispatchers.Default) {
                            UserUtils.setVideoData(videoData, intent.hasExtra("JUST_DATA"))
                        }

                        val result = deferred.await()

                        // Coins are redrawn whether or not the save succeeded.
                        updateCoinsUi()

                        hideProgress()
                        if (!result.success) {
                            showAlert {
                                setTitle(getString(R.string.try_again))
                                setMessage(result.message)
                            }

                        } else {
                            finish()
                        }
                    }
                } else {
                    // DialogSetup(0) is the not-enough-coins dialog.
                    showAlert(DialogSetup(0, this@AddVideoActivity))
                }
            } else
                showAlert(DialogSetup(1, this@AddVideoActivity))
        }
    }

    /**
     * Lazy, so it is built on first use in updateAddVideoUI, once the activity exists.
     */
    private val spinnerListener by lazy { SpinnerSelectionListener(this) }

    override fun refreshUi() {

    }

    companion object {
        // Kept for the whole process, so every second opening of the screen loads an interstitial.
        var interstitialCounter = 0

        // Opens the add form for the id (as a new promotion: newPromotion is always true here).
        @JvmStatic
        fun addVideoFrom(activity: Activity, videoId: String, newPromotion: Boolean) {
            // Puts only VIDEO_ID, without JUST_DATA, so the screen opens in add mode.
            activity.startActivity(Intent(activity, AddVideoActivity::class.java).apply {
                putExtra("VIDEO_ID", videoId)
            })
        }
    }
}
