/*
 * Shows a fixed list of SkuDetails as rows inflated from sku_item, each with its title and
 * description. Tapping a row hands that row's SkuDetails to the owning BaseFragment's
 * launchBillingFlow, which starts the billing flow with parameters built by the fragment subclass.
 */
package app.billing.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import fenrotix.apps.fennelin.R

/**
 * One row per SKU; a tap launches the billing flow for it through the fragment.
 */
class SkuAdapter(private val fragment: BaseFragment, private val skus: List<SkuDetails>) :
    RecyclerView.Adapter<SkuAdapter.SkuViewHolder>() {

    class SkuViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * attachToRoot is false because RecyclerView adds the row to the parent itself; the parent is
     * passed only so the row's layout params are resolved.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkuViewHolder =
        SkuViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.sku_item, parent, false))

    override fun onBindViewHolder(holder: SkuViewHolder, position: Int) {
        val sku = skus[position]
        holder.itemView.findViewById<TextView>(R.id.sku_title).text = sku.title
        holder.itemView.findViewById<TextView>(R.id.sku_description).text = sku.description
        /**
         * The listener is set again on every bind and replaces the one from the row's earlier
         * position, so a recycled row launches the SKU it now shows.
         */
        holder.itemView.setOnClickListener { fragment.launchBillingFlow(sku) }
    }

    override fun getItemCount(): Int = skus.size
}
