// Stand-in for the purchases Google Play holds for this user (Play Billing, not served here). It
// holds nothing unless a test adds a purchase; BillingClient and the verifyVip callable read it.
package com.android.billingclient.api

object BillingStore {
    private val held = ArrayList<Purchase>()

    /** False stands for a device where billing is unavailable. */
    @Volatile
    @JvmStatic
    var available = true

    @JvmStatic
    @Synchronized
    fun addPurchase(sku: String, purchaseToken: String): Purchase =
        Purchase(sku, purchaseToken).also { held.add(it) }

    @JvmStatic
    @Synchronized
    fun holds(purchaseToken: String): Boolean = held.any { it.purchaseToken == purchaseToken }

    @Synchronized
    internal fun purchases(): MutableList<Purchase> = ArrayList(held)

    /** Back to an unpaid user on a device with billing. */
    @JvmStatic
    @Synchronized
    fun reset() {
        held.clear()
        available = true
    }
}
