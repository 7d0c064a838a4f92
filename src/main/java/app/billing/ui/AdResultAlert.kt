/*
 * Fills an alert dialog builder with the outcome of a video-ad request, for passing to an
 * activity's showAlert.
 */
package app.billing.ui

import androidx.appcompat.app.AlertDialog

import app.fennelin.core.billing.BuyCoinsFragment
import fenrotix.apps.fennelin.R
import fenrotix.apps.fennelin.data.VideoAdsResultData

class AdResultAlert(private val fragment: BuyCoinsFragment, private val result:VideoAdsResultData?,private val showError:Boolean): Function1<AlertDialog.Builder, Unit> {
    override fun invoke(builder: AlertDialog.Builder) {
        builder.apply {
            if (showError) {
                setMessage(fragment.getString(R.string.error_ad))
            } else {
                // The result must be non-null whenever showError is false, or the !! throws.
                setMessage(result!!.message)
            }
        }
    }

}
