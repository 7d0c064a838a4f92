/*
 * Builder block for a VIP purchase failure dialog, with a fixed error title and the caller's
 * message, which may be null.
 */
package app.billing.ui

import androidx.appcompat.app.AlertDialog

import fenrotix.apps.fennelin.R

class PurchaseErrorAlert(private val fragment: VipFragment, private val message: String?): Function1<AlertDialog.Builder, Unit> {
    override fun invoke(builder: AlertDialog.Builder) {
        builder.apply {
            setTitle(fragment.getString(R.string.vip_purchase_error))
            setMessage(message)
        }
    }
}
