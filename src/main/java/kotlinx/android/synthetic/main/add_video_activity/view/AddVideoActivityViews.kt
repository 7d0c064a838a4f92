// Stands in for what the Kotlin Android Extensions plugin generated from layout add_video_activity
// (no such plugin here): the layout's views as properties of a View holding them, looked up by id.
package kotlinx.android.synthetic.main.add_video_activity.view

import android.view.View
import android.widget.TextView
import fenrotix.apps.fennelin.R

val View.title: TextView get() = findViewById(R.id.title)
val View.coins: TextView get() = findViewById(R.id.coins)
