/*
 * Completes a subscription purchase once Google Play has acknowledged it. On success it finds the
 * matching subscription config, sends the sku, purchase token, user id and package name to the
 * verifyVip Firebase callable, and acts on the status it returns. A status of "200" marks the user
 * VIP, stores the token and server times, shows a success alert, logs analytics and refreshes the
 * fragment. Other statuses, exceptions and a failed acknowledgement lead to error alerts instead,
 * the last only while the fragment has an activity. The fragment's activity is cast to
 * BaseActivity, and on success its context to MoneyActivity.
 */
package app.billing.ui

import android.os.Bundle

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.firebase.Timestamp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.util.Date

import app.util.UserUtils
import fenrotix.apps.fennelin.R
import app.fennelin.addvideo.BaseActivity
import fenrotix.apps.fennelin.activities.MoneyActivity

class PurchaseListener(
    private val fragment: VipFragment,
    private val purchase: Purchase
) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // debugMessage is captured here and reused as the error text in later branches, including
        // the paths after verifyVip.
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val config = UserUtils.config
                // Only the first subscription matching the purchased sku is verified
                val data = config.in_app_subscription.find { it.product_id == purchase.sku } ?: return
                val sku_id = data.product_id
                val purchase_token = purchase.purchaseToken
                val userId = UserUtils.user.id
                // This is null when the fragment is detached, and the null is then sent in the
                // request body.
                val package_name = fragment.activity?.applicationContext?.packageName
                val body = mapOf(
                    "sku_id" to sku_id,
                    "purchase_token" to purchase_token,
                    "userId" to userId,
                    "package_name" to package_name
                )

                UserUtils.functions!!
                    .getHttpsCallable("verifyVip")
                    .call(body)
                    .continueWith {
                        try {
                            // Each field is read by casting the callable's result data to a map;
                            // reading result on a failed task throws and drops to the catch block.
                            val status = (it.result?.data as HashMap<String, String>)["status"]
                            val message = (it.result?.data as HashMap<String, String>)["message"]
                            // The two times are treated as epoch milliseconds when wrapped in Date
                            // below; a missing key gives null.
                            val expiryTime = (it.result?.data as HashMap<String, Long>)["expiry_time"]
                            val startTime = (it.result?.data as HashMap<String, Long>)["start_time"]
                            (fragment.context as BaseActivity).hideProgress()
                            // Status routing: "200" succeeds. Any other non-empty value except
                            // "500", such as "403", shows the billing debug message. A null or
                            // empty status, or "500", clears vip and shows the server's message.
                            if (!status.isNullOrEmpty() && status != "500") {
                                if (status == "200") {
                                    GlobalScope.launch(Dispatchers.Main) {
                                        (fragment.activity as BaseActivity).showProgress(
                                            fragment.getString(R.string.vip_purchase_loading)
                                        )
                                        (fragment.activity as BaseActivity).hideProgress()
                                        (fragment.context as MoneyActivity).onVipPurchased()
                                        (fragment.activity as BaseActivity).showAlert {
                                            setTitle(fragment.getString(R.string.congrats))
                                            setMessage(fragment.getString(R.string.vip_purchase_success))
                                        }
                                        UserUtils.user.active_subscription_token = purchase.purchaseToken
                                        UserUtils.user.vip = true
                                        // The timestamps are overwritten only when the server
                                        // returned them; otherwise the earlier values stay.
                                        if (expiryTime != null) {
                                            UserUtils.user.vip_expiry_time = Timestamp(Date(expiryTime))
                                        }
                                        if (startTime != null) {
                                            UserUtils.user.vip_start_time = Timestamp(Date(startTime))
                                        }
                                        val bundle = Bundle()
                                        bundle.putString("Purchase_Status", "Purchase_Success")
                                        (fragment.activity as BaseActivity).firebaseAnalytics.logEvent(
                                            "Purchase_Clicked",
                                            bundle
                                        )
                                        // This runs last so the fragment sees the vip flag, token
                                        // and times set above.
                                        fragment.updateVipStatus()
                                    }
                                } else {
                                    (fragment.activity as BaseActivity).showAlert(
                                        PurchaseErrorAlert(fragment, debugMessage)
                                    )
                                }
                            } else {
                                // Only this branch clears vip; the other non-200 branch leaves it
                                // unchanged.
                                UserUtils.user.vip = false
                                (fragment.activity as BaseActivity).showAlert {
                                    setTitle(fragment.getString(R.string.vip_purchase_error))
                                    setMessage(message)
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception, such as a failed call or a cast on an unexpected
                            // payload, ends here and shows the acknowledgement's debug message.
                            e.printStackTrace()
                            (fragment.context as BaseActivity).hideProgress()
                            (fragment.activity as BaseActivity).showAlert(
                                PurchaseErrorAlert(fragment, debugMessage)
                            )
                        }
                    }
            }
            else -> {
                (fragment.context as BaseActivity?)?.hideProgress()
                // The alert and analytics event are skipped when the fragment has no activity.
                if (fragment.activity != null) {
                    (fragment.activity as BaseActivity).showAlert {
                        setTitle(fragment.getString(R.string.vip_purchase_error))
                        setMessage(debugMessage)
                    }
                    val bundle = Bundle()
                    bundle.putString("Purchase_Status", "Purchase_Error")
                    (fragment.activity as BaseActivity).firebaseAnalytics.logEvent(
                        "Purchase_Clicked",
                        bundle
                    )
                }

            }

        }
    }
}
