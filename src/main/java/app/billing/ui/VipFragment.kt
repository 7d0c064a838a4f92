/*
 * Shows the subscription products from the app config as a list and keeps a VIP status badge in
 * line with UserUtils.user.vip. loadSubscriptions asks the ready billing client for any active
 * subscription and for the SKU details; updateViews then shows either that list or an error with a
 * retry button. Purchase results go through onPurchasesUpdated, which acknowledges each purchase
 * through PurchaseListener or shows an alert and logs the outcome. selectedPurchase is shared
 * state: both the query and the purchase callback write it, and createBillingFlowParams reads it
 * to choose between a new subscription and a replacement.
 */
package app.billing.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.UserUtils
import app.fennelin.addvideo.BaseActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import fenrotix.apps.fennelin.R

class VipFragment : BaseFragment(), PurchasesUpdatedListener {

    /**
     * Holds the purchase that a new billing flow replaces. loadSubscriptions sets it to the first
     * active subscription, and onPurchasesUpdated sets it to each purchase it handles, so after a
     * loop it holds the last one.
     */
    var selectedPurchase: Purchase? = null

    /**
     * Product ids come from UserUtils.config.in_app_subscription and are added each time
     * loadSubscriptions runs with a ready client.
     */
    private var productIds: ArrayList<String> = ArrayList(0)
    /**
     * Stays empty until a SKU query returns OK with at least one item. Whether it is empty decides
     * if updateViews shows the list or the error and retry views.
     */
    private var skuDetailsList: ArrayList<SkuDetails> =
        ArrayList(0)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.vip_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initViews() {
        loadAllSkus()

        // The "%%" argument passes through getString as plain text, and the outer String.format
        // then turns any "%%" that getString inserted into a single "%".
        requireView().findViewById<TextView>(R.id.off_percent_text).text =
           String.format(resources.getString(R.string.get_off_on_all_campaigns, UserUtils.config.off_percent, "%%"))
        requireView().findViewById<Button>(R.id.try_again).setOnClickListener {
            loadAllSkus()
        }
        // Sets the badge at once from the cached user state. loadSubscriptions may set it again
        // after it rechecks the subscription.
        updateVipStatus()
    }

    override fun loadSubscriptions() {
        if (billingClient().isReady) {
            for (inAppSubscriptionData in UserUtils.config.in_app_subscription) {
                productIds.add(inAppSubscriptionData.product_id)
            }

            val skuList: ArrayList<String> = ArrayList(productIds)
            val params: SkuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType("subs")
                .build()

            // get active purchases if there are any
            val getPurchasesResponse: Purchase.PurchasesResult =
                billingClient().queryPurchases("subs")

            // Only the first returned subscription is used. It is passed to onPurchasesUpdated to
            // be acknowledged only when its token differs from the token stored on the user, so an
            // already recorded subscription is not handled twice.
            if (getPurchasesResponse.purchasesList != null && getPurchasesResponse.purchasesList!!.size > 0) {
                selectedPurchase = getPurchasesResponse.purchasesList!![0]
                if (selectedPurchase?.purchaseToken != UserUtils.user.active_subscription_token) {
                    onPurchasesUpdated(getPurchasesResponse.billingResult, getPurchasesResponse.purchasesList)
                }
            } else {
                // no active purchase: recheck the subscription state, then refresh the VIP status
                GlobalScope.launch(Dispatchers.Main) {
                    // isSubscriptionActive runs on the Default dispatcher. The badge update waits
                    // for it on Main, so updateVipStatus reads the rechecked state and touches
                    // views on the UI thread.
                    GlobalScope.async(Dispatchers.Default) {
                        UserUtils.isSubscriptionActive()
                    }.await()
                    updateVipStatus()
                }
            }

            // The query runs at the same time as the purchase check above. A failed or empty
            // result keeps the previous skuDetailsList, and updateViews runs in every case to show
            // either the list or the error.
            billingClient().querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                // Process the result.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null && skuDetailsList.isNotEmpty()
                ) {
                    this@VipFragment.skuDetailsList =
                        skuDetailsList as ArrayList<SkuDetails>
                }
                updateViews()
            }
        } else {
            updateViews()
        }

    }

    override fun updateViews() {
        // The billing callback can arrive after the fragment has been detached, so view work stops
        // unless it is still added with an activity and context.
        if (activity == null || context == null || !isAdded) {
            return
        }

        try {
            if (skuDetailsList.isEmpty()) {
                requireView().findViewById<TextView>(R.id.in_app_error).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.try_again).visibility = View.VISIBLE

                requireView().findViewById<RecyclerView>(R.id.in_app_purchase_list).visibility =
                    View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.in_app_error).visibility = View.GONE
                requireView().findViewById<Button>(R.id.try_again).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.in_app_purchase_list).visibility =
                    View.VISIBLE

                val inAppRecyclerView: RecyclerView = requireView().findViewById(R.id.in_app_purchase_list)
                inAppRecyclerView.layoutManager = LinearLayoutManager(requireContext())
                // Each call builds a new adapter from the current skuDetailsList. The fragment is
                // passed in so that rows can call back into it.
                val adapter = SkuAdapter(this, skuDetailsList)
                inAppRecyclerView.adapter = adapter
            }
        } catch (e: Exception) {
        }
    }

    fun updateVipStatus() {
        // This is called from a coroutine that can finish after the fragment is detached, so a
        // missing context ends the call before any resources are read.
        if(context == null){
            return
        }
        if(UserUtils.user.vip){
            requireView().findViewById<View>(R.id.vip_status_img).background = ContextCompat.getDrawable(requireContext(), R.drawable.vip_status_active)
            requireView().findViewById<TextView>(R.id.vip_status_txt).text = getString(R.string.active)
        }else{
            requireView().findViewById<View>(R.id.vip_status_img).background = ContextCompat.getDrawable(requireContext(), R.drawable.vip_status_inactive)
            requireView().findViewById<TextView>(R.id.vip_status_txt).text = getString(R.string.in_active)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Each purchase in the batch shows the progress dialog and is acknowledged one after
            // another. selectedPurchase ends up as the last one.
            for (purchase in purchases) {
                (context as BaseActivity).showProgress(getString(R.string.vip_purchase_loading))
                this.selectedPurchase = purchase
                acknowledgePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases == null) {
            // An OK result with no purchase list triggers a new query. If that query finds a
            // subscription, the call recurses with the query's own result code and list. If it
            // finds none, an incomplete-purchase alert is shown.
            val getPurchasesResponse: Purchase.PurchasesResult =
                billingClient().queryPurchases("subs")
            if (getPurchasesResponse.purchasesList != null && getPurchasesResponse.purchasesList!!.size > 0) {
                selectedPurchase = getPurchasesResponse.purchasesList!![0]
                onPurchasesUpdated(getPurchasesResponse.billingResult, getPurchasesResponse.purchasesList)
                return
            }
            activity?.let {
                (activity as BaseActivity).showAlert {
                    setTitle(getString(R.string.vip_purchase_error))
                    setMessage(getString(R.string.purchase_incomplete_msg))
                }
            }

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The alert and the analytics event only run while an activity is attached.
            activity?.let {
                (activity as BaseActivity).showAlert {
                    setTitle(getString(R.string.purchasing_cancelled))
                    setMessage(getString(R.string.purchasing_cancelled_msg))
                }
                val params = Bundle()
                params.putString("Purchase_Status", "Purchase_Cancelled")
                (activity as BaseActivity).firebaseAnalytics
                    .logEvent("Purchase_Clicked", params)
            }
        } else {
            activity?.let {
                (activity as BaseActivity).showAlert {
                    setTitle(getString(R.string.vip_purchase_error))
                    setMessage(getString(R.string.purchase_incomplete_msg))
                }
                // Failures other than a user cancel log Purchase_Error, as PurchaseListener does.
                val params = Bundle()
                params.putString("Purchase_Status", "Purchase_Error")
                (activity as BaseActivity).firebaseAnalytics
                    .logEvent("Purchase_Clicked", params)
            }
        }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        // PurchaseListener gets both this fragment and the purchase, so the acknowledge result is
        // handled outside this class.
        billingClient().acknowledgePurchase(acknowledgePurchaseParams, PurchaseListener(this, purchase))
    }

    /**
     * Builds the params for the billing flow of the given SKU. When a purchase is already held,
     * it is passed as the old SKU so that the new subscription replaces it.
     *
     * @return the {@link BillingFlowParams} to launch the billing flow with.
     */
    override fun createBillingFlowParams(skuDetails: SkuDetails): BillingFlowParams {
        return if (selectedPurchase == null) {
            BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        } else {
            // This branch runs only when loadSubscriptions or onPurchasesUpdated has stored a
            // purchase, and it uses that purchase's sku and token as the old subscription.
            BillingFlowParams.newBuilder()
                .setOldSku(selectedPurchase?.sku!!, selectedPurchase?.purchaseToken!!)
                .setReplaceSkusProrationMode(3)
                .setSkuDetails(skuDetails)
                .build()
        }
    }
}
