/*
 * Groups app settings in one object; every field has a default, so ConfigData() alone yields a
 * full set, with empty purchase, subscription and ad lists.
 */
package fenrotix.apps.fennelin.data

import androidx.annotation.Keep

@Keep
data class ConfigData(
    var coinRatio: Int = 2,
    var disable_virtual_text: Boolean = false,
    var allowDuplicate: Boolean = false,
    var priorityEnabled: Boolean = false,
    var iapEnabled: Boolean = false,
    var viewRatio: Float = 0.5f,
    var off_percent: Int = 0,
    var showRandom: Boolean = true,
    var showVideoIncompleteView: Boolean = false,
    var view_array: List<String> = listOf("25", "50", "100", "200", "300", "400", "500", "750", "1000"),
    var duration_array: List<String> = listOf("45", "60", "90", "120", "150", "180", "240", "300", "360", "420", "480", "540"),
    var in_app_purchase: ArrayList<InAppPurchaseData> = arrayListOf(),
    var in_app_subscription: ArrayList<InAppPurchaseData> = arrayListOf(),
    var adconfig: ArrayList<AdConfigData> = arrayListOf()
)
