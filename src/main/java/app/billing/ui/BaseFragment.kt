package app.billing.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails

/**
 * Base of the billing screens: one billing client per fragment, with the fragment (the subclass
 * implements PurchasesUpdatedListener) as its purchase listener.
 */
abstract class BaseFragment : Fragment() {

    private val client: BillingClient by lazy {
        BillingClient.newBuilder(requireContext())
            .setListener(this as PurchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
    }

    abstract fun initViews()

    abstract fun loadSubscriptions()

    abstract fun updateViews()

    abstract fun createBillingFlowParams(skuDetails: SkuDetails): BillingFlowParams

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    fun billingClient(): BillingClient = client

    /**
     * Connects first when needed. Without billing the lists stay as they are and updateViews shows
     * the error state. The connection answers later: a fragment detached by then loads nothing.
     */
    fun loadAllSkus() {
        if (billingClient().isReady) {
            loadSubscriptions()
            return
        }
        billingClient().startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && isAdded) {
                    loadSubscriptions()
                } else {
                    updateViews()
                }
            }

            override fun onBillingServiceDisconnected() {
                updateViews()
            }
        })
    }

    fun launchBillingFlow(skuDetails: SkuDetails) {
        billingClient().launchBillingFlow(requireActivity(), createBillingFlowParams(skuDetails))
    }
}
