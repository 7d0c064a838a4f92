// Stands in for what the Kotlin Android Extensions plugin generated from layout add_video_activity
// (no such plugin here): the layout's views as properties of the Activity, looked up by id.
package kotlinx.android.synthetic.main.add_video_activity

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.mopub.mobileads.MoPubView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import fenrotix.apps.fennelin.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.banner_container: MoPubView get() = findViewById(R.id.banner_container)
val Activity.youtube_player_view: YouTubePlayerView get() = findViewById(R.id.youtube_player_view)
val Activity.add_video: LinearLayout get() = findViewById(R.id.add_video)
val Activity.analyse_video: LinearLayout get() = findViewById(R.id.analyse_video)
val Activity.views_spinner: Spinner get() = findViewById(R.id.views_spinner)
val Activity.time_spinner: Spinner get() = findViewById(R.id.time_spinner)
val Activity.time_duration: TextView get() = findViewById(R.id.time_duration)
val Activity.time_promotion_text: TextView get() = findViewById(R.id.time_promotion_text)
val Activity.cost: TextView get() = findViewById(R.id.cost)
val Activity.vip_cost: TextView get() = findViewById(R.id.vip_cost)
val Activity.vip_cost_text: TextView get() = findViewById(R.id.vip_cost_text)
val Activity.done: Button get() = findViewById(R.id.done)
