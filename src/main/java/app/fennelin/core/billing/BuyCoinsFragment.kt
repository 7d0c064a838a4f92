package app.fennelin.core.billing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import app.billing.ui.RewardedAdClickListener
import fenrotix.apps.fennelin.R

/**
 * Coins by rewarded video: the button asks the server whether a video may be shown.
 */
class BuyCoinsFragment : Fragment() {

    var retryCount = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.buy_coins_fragment, container, false)
        view.findViewById<Button>(R.id.watch_video).setOnClickListener(RewardedAdClickListener(this))
        return view
    }
}
