/*
 * Success flag plus nullable message; defaults allow construction without arguments.
 */
package fenrotix.apps.fennelin.data

import androidx.annotation.Keep

@Keep
data class ResultData(
    var success: Boolean = false,
    var message: String? = ""
)
