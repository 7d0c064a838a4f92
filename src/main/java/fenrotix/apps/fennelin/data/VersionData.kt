/*
 * Pairs an integer version number with a message; both fields have defaults.
 */
package fenrotix.apps.fennelin.data

import androidx.annotation.Keep

@Keep
data class VersionData(
    var versionId: Int = 0,
    var message: String = ""
)
