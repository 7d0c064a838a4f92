/*
 * Fills in an AlertDialog.Builder for the activity's showAlert. Number 0 gives the
 * not-enough-coins message, 1 gives the video-error title with the activity's errorMessage read at
 * the time the dialog is built, and any other number throws.
 */
package fenrotix.apps.fennelin.activities

import androidx.appcompat.app.AlertDialog
import fenrotix.apps.fennelin.R

class DialogSetup(
        private val number: Int,
        private val activity: AddVideoActivity
) : Function1<AlertDialog.Builder, Unit> {

    override fun invoke(builder: AlertDialog.Builder) {
        when (number) {
            0 -> builder.setTitle(activity.getString(R.string.oops)).apply {
                setMessage(activity.getString(R.string.sorry_less_coin))
            }
            1 -> builder.setTitle(builder.context.getText(R.string.error_in_video)).apply {
                setMessage(activity.errorMessage)
            }
            else -> throw NullPointerException()
        }
    }

}
