package app.fennelin.addvideo

import android.view.View
import android.widget.AdapterView
import app.util.UserUtils
import fenrotix.apps.fennelin.R
import fenrotix.apps.fennelin.activities.AddVideoActivity

/**
 * Shared by the views and duration spinners: the chosen config item (a string, e.g. "60") becomes
 * the activity's viewsCount or durationSeconds, and the cost is shown again.
 */
class SpinnerSelectionListener(private val activity: AddVideoActivity) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (parent?.id) {
            R.id.views_spinner -> activity.viewsCount = UserUtils.config.view_array[position].toInt()
            R.id.time_spinner -> activity.durationSeconds = UserUtils.config.duration_array[position].toInt()
        }
        activity.updateCostUi()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
