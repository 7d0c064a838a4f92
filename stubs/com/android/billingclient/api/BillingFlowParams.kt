// Stand-in for Play Billing's BillingFlowParams (3.x API), which is not served here: the product
// to buy and, for a replacement, the old product, its token and the proration mode.
package com.android.billingclient.api

class BillingFlowParams private constructor(
    val skuDetails: SkuDetails?,
    val oldSku: String?,
    val oldSkuPurchaseToken: String?,
    val replaceSkusProrationMode: Int
) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        private var oldSku: String? = null
        private var oldToken: String? = null
        private var prorationMode = 0

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun setOldSku(oldSku: String, purchaseToken: String) = apply {
            this.oldSku = oldSku
            oldToken = purchaseToken
        }

        fun setReplaceSkusProrationMode(mode: Int) = apply { prorationMode = mode }

        fun build() = BillingFlowParams(skuDetails, oldSku, oldToken, prorationMode)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
