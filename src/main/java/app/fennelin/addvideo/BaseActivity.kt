package app.fennelin.addvideo

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Base of every screen: the analytics instance, a progress dialog, alerts built by the caller,
 * and the hooks for Back and for refreshing the screen.
 */
open class BaseActivity : AppCompatActivity() {

    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    private var progress: AlertDialog? = null

    fun showProgress(text: String) {
        hideProgress()
        progress = AlertDialog.Builder(this).setMessage(text).setCancelable(false).show()
    }

    fun hideProgress() {
        progress?.dismiss()
        progress = null
    }

    fun showAlert(setup: AlertDialog.Builder.() -> Unit) {
        if (!isFinishing) AlertDialog.Builder(this).apply(setup).show()
    }

    override fun onBackPressed() {
        onBackCompat()
        super.onBackPressed()
    }

    open fun onBackCompat() {}

    open fun refreshUi() {}
}
