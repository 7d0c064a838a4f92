// Stand-in for Play Billing's BillingResult (3.x API), which is not served here: a response code
// and its debug message.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "")
