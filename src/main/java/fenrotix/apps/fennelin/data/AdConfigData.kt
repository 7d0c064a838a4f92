/*
 * Holds two required integers, ads and hrs; neither has a default.
 */
package fenrotix.apps.fennelin.data

import androidx.annotation.Keep

@Keep
data class AdConfigData(var ads:Int,
                        var hrs:Int)
