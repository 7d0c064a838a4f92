// Stand-in for Play Billing's SkuDetails (3.x API), which is not served here. There is no store
// catalogue: the title is the product id and the description is the id in words.
package com.android.billingclient.api

class SkuDetails(val sku: String, val type: String) {
    val title: String get() = sku
    val description: String get() = sku.replace('_', ' ').replace('.', ' ')
}
