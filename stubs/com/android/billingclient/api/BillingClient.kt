// Stand-in for Play Billing's BillingClient (3.x API), which is not served here. It answers as
// for an unpaid user: it connects, lists the products asked for, holds only what BillingStore
// holds, and every purchase flow ends cancelled. Answers arrive on the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Here this does nothing and build() does not check it, whereas Play Billing 3.x's build()
         * throws IllegalArgumentException when enablePendingPurchases() was never called.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    private val main = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        main.post {
            if (BillingStore.available) {
                isReady = true
                stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
            } else {
                stateListener.onBillingSetupFinished(
                    BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device")
                )
            }
        }
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        if (isReady) Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), BillingStore.purchases())
        else Purchase.PurchasesResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null)

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        // Every id asked for gets details with an OK code, even without a connection; Play Billing
        // answers only for products set up for the app, and gives SERVICE_DISCONNECTED when not
        // connected.
        val details = params.skusList.mapTo(ArrayList()) { SkuDetails(it, params.skuType) }
        main.post { responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    /** The flow opens and the user leaves it without paying. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        val result = if (BillingStore.holds(params.purchaseToken)) BillingResult(BillingResponseCode.OK)
        else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user")
        main.post { responseListener.onAcknowledgePurchaseResponse(result) }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
