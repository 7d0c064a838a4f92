// Stand-in for Play Billing's Purchase (3.x API), which is not served here: a held product and its
// token, and the answer of BillingClient.queryPurchases.
package com.android.billingclient.api

class Purchase(val sku: String, val purchaseToken: String) {

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: MutableList<Purchase>?)
}
