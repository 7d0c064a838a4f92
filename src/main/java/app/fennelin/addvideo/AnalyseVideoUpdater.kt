/*
 * Loads one video's statistics off the main thread and shows them on an AddVideoActivity, choosing
 * which status texts and buttons are visible from the active flag and the seen and ordered view
 * counts. invoke fetches the VideoData through UserUtils on the IO dispatcher, then edits views by
 * id and installs click listeners that keep that fetched data. Deletion runs from
 * DeleteVideoClickListener, which computes a coin refund, through DeleteDialogBuilder, which fills
 * the confirmation dialog, to DeleteConfirmListener. invoke edits views after its await, so it
 * expects to resume on the main thread.
 */
package app.fennelin.addvideo

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.fennelin.core.ViewIds.delete_video
import app.fennelin.core.ViewIds.duration_data
import app.fennelin.core.ViewIds.enable_again
import app.fennelin.core.ViewIds.playback_error
import app.fennelin.core.ViewIds.promote_again
import app.fennelin.core.ViewIds.seen_data
import app.fennelin.core.ViewIds.time_duration
import app.fennelin.core.ViewIds.views_incomplete
import app.util.UserUtils
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import fenrotix.apps.fennelin.R
import fenrotix.apps.fennelin.activities.AddVideoActivity
import fenrotix.apps.fennelin.data.VideoData

class AnalyseVideoUpdater(val activity: AddVideoActivity, val videoId: String) {

    /**
     * The progress indicator is hidden right after the fetch and before any branch, so it is
     * cleared whether data or null came back.
     */
    suspend fun invoke() {
        activity.showProgress(activity.getString(R.string.getting_video_data))
        val videoData = GlobalScope.async(Dispatchers.IO) {
            UserUtils.getVideoData(videoId)
        }.await()

        activity.hideProgress()

        // A null result shows only the retry alert in the else branch; no text is filled in and no
        // listeners are attached.
        if (videoData != null) {

            // Three states: inactive with views still owed, all ordered views reached (checked
            // whatever active is), or active and still running. For example views 100, current 40,
            // active false takes this branch; current 100 takes the next one.
            if (!videoData.active && videoData.current_View < videoData.views) {
                // An empty error_message leaves the TextView's existing text, though the view is
                // still made visible below.
                if (videoData.error_message.isNotEmpty()) {
                    activity.findViewById<TextView>(playback_error).text = videoData.error_message
                }
                // Exactly one of enable_again and promote_again ends up visible, chosen by
                // can_enable.
                if (videoData.can_enable) {
                    activity.findViewById<Button>(enable_again).visibility = View.VISIBLE
                    activity.findViewById<Button>(promote_again).visibility = View.GONE
                } else {
                    activity.findViewById<Button>(enable_again).visibility = View.GONE
                    activity.findViewById<Button>(promote_again).visibility = View.VISIBLE
                }
                activity.findViewById<TextView>(playback_error).visibility = View.VISIBLE
                activity.findViewById<Button>(views_incomplete).visibility = View.GONE

            } else if (videoData.current_View >= videoData.views) {
                activity.findViewById<Button>(views_incomplete).visibility = View.VISIBLE
                activity.findViewById<TextView>(playback_error).visibility = View.GONE
                // fetchAttempts is incremented in both non-error branches but not in the first
                // one.
                UserUtils.fetchAttempts++

            } else {
                activity.findViewById<Button>(views_incomplete).visibility = View.GONE
                activity.findViewById<TextView>(playback_error).visibility = View.GONE
                UserUtils.fetchAttempts++
            }

            // Runs after the branches so the config flag overrides the VISIBLE set when all views
            // were reached.
            if (!UserUtils.config.showVideoIncompleteView)
                activity.findViewById<Button>(views_incomplete).visibility = View.GONE

            activity.findViewById<TextView>(seen_data).text =
                "${videoData.current_View}/${videoData.views}"
            // Shows the product of views seen and duration, e.g. 40 views with duration 30 shows
            // 1200.
            activity.findViewById<TextView>(duration_data).text =
                "" + ((videoData.current_View * videoData.duration))


            // Both buttons share VideoActionListener and are told apart by its first argument, 0
            // for promote_again and 1 for views_incomplete.
            activity.findViewById<Button>(promote_again).setOnClickListener(
                VideoActionListener(0, this, videoData)
            )
            activity.findViewById<Button>(views_incomplete).setOnClickListener(
                VideoActionListener(1, this, videoData)
            )

            activity.findViewById<Button>(delete_video).setOnClickListener(
                DeleteVideoClickListener(this, videoData)
            )

        } else {
            activity.showAlert {
                setTitle(activity.getString(R.string.try_again))
                setMessage(activity.getString(R.string.error_in_loading_data))

            }
        }
    }

    // which == 0: promote the video again, which == 1: report missing views by mail
    class VideoActionListener(
        private val which: Int,
        private val updater: AnalyseVideoUpdater,
        private val data: VideoData
    ) : View.OnClickListener {
        /**
         * A which of 1 opens a mail composer; any other value takes the promote path.
         */
        override fun onClick(v: View) {
            if (which == 1) {
                // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps; the body
                // formats mail_body with the video id and the ordered view count.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    this.data = Uri.parse("mailto:")
                    putExtra(
                        Intent.EXTRA_EMAIL, arrayOf("contact@promoter.example")
                    )
                    putExtra(Intent.EXTRA_SUBJECT, "Less Views")
                    putExtra(
                        Intent.EXTRA_TEXT, String.format(
                            updater.activity.getString(R.string.mail_body),
                            updater.videoId,
                            this@VideoActionListener.data.views
                        )
                    )
                }
                updater.activity.startActivity(intent)
            } else {
                // With views still owed, the activity is prefilled with this video's duration and
                // its add-video UI updated in place; otherwise addVideoFrom is called with true.
                if (data.current_View < data.views) {
                    updater.activity.durationSeconds = data.duration
                    updater.activity.findViewById<TextView>(time_duration).text =
                        data.duration.toString()
                    updater.activity.updateAddVideoUI(updater.videoId, false)
                } else {
                    AddVideoActivity.addVideoFrom(updater.activity, updater.videoId, true)
                }
            }
        }
    }


    class DeleteVideoClickListener(
        val updater: AnalyseVideoUpdater,
        val data: VideoData
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // refundCoins is an Int, so the division truncates: duration 30, views 100, current
            // 40, coinRatio 10 gives 30 * 60 / 10 = 180. Inactive or completed videos keep 0.
            var refundCoins = 0
            // Only active videos with views still to come get coins back for the remaining views
            if (data.current_View < data.views) {
                if (data.active) {
                    val remainingViews = data.views - data.current_View
                    refundCoins = (data.duration * remainingViews / UserUtils.config.coinRatio)
                }
            }
            // VIP members are offered 80 percent of the refund, rounded, so 180 becomes 180 - 36 =
            // 144.
            if (data.vip_member) {
                val coins = (refundCoins - (refundCoins * 0.2f)).roundToInt()
                updater.activity.showAlert(DeleteDialogBuilder(this, coins))
            } else updater.activity.showAlert(DeleteDialogBuilder(this, refundCoins))
        }

        /**
         * Applied to the dialog builder by showAlert; it sets the message and the delete button.
         */
        class DeleteDialogBuilder(
            val listener: DeleteVideoClickListener,
            private val refundCoins: Int = 0
        ) : (AlertDialog.Builder) -> Unit {
            /**
             * The refund sentence is appended only for a positive amount, so a zero refund shows
             * the plain message; the positive button receives this builder so the confirm step can
             * reach the updater.
             */
            override fun invoke(builder: AlertDialog.Builder) {
                with(listener.updater.activity) {
                    if (refundCoins > 0)
                        builder.setMessage(
                            "${getString(R.string.delete_video_msg)}${
                                String.format(
                                    getString(R.string.delete_video_msg_refund_coins, refundCoins)
                                )
                            }"
                        )
                    else
                        builder.setMessage(getString(R.string.delete_video_msg))

                    builder.setPositiveButton(
                        getString(R.string.delete_video),
                        DeleteConfirmListener(this@DeleteDialogBuilder)
                    )
                }
            }
        }
    }
}
