/*
 * Describes one product by four required strings; discount and value are text, not numbers.
 */
package fenrotix.apps.fennelin.data

import androidx.annotation.Keep

@Keep
data class InAppPurchaseData(var product_id:String,
                             var product_desc:String,
                             var product_discount:String,
                             var product_value:String)
