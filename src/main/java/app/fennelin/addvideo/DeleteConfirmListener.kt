/*
 * Deletes the video once the user confirms the dialog, reaching the activity and video id back
 * through the builder, its listener and the updater. The work launches on the main dispatcher,
 * runs UserUtils.deleteVideoData on IO, and then either closes the activity or shows the returned
 * message in a retry alert.
 */
package app.fennelin.addvideo

import android.content.DialogInterface
import app.util.UserUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import fenrotix.apps.fennelin.R

class DeleteConfirmListener(private val dialogBuilder: AnalyseVideoUpdater.DeleteVideoClickListener.DeleteDialogBuilder) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val updater = dialogBuilder.listener.updater
        val activity = updater.activity

        GlobalScope.launch(Dispatchers.Main) {
            activity.showProgress(activity.getString(R.string.deleting_video))
            val deleted = GlobalScope.async(Dispatchers.IO) {
                UserUtils.deleteVideoData(videoID = updater.videoId)
            }.await()

            // The progress indicator is hidden on both paths; only success finishes the activity.
            if (deleted.success) {
                activity.hideProgress()
                activity.finish()
            } else {
                activity.showAlert {
                    setTitle(activity.getString(R.string.try_again))
                    setMessage(deleted.message)
                }
                activity.hideProgress()
            }
        }
    }
}
