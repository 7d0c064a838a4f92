/*
 * Starts the onboarding, language and main screens through Robolectric, the way Android starts
 * them, and checks which screen opens next and what is stored. setUp resets Firestore, marks the
 * user signed out and empties the config, so a test can tell whether onboarding's launch block
 * loaded it. nextStarted takes the next intent the app started from the shadow application. Native
 * graphics mode lets showScreen draw real pixels when the screen system property names a PNG path.
 */
package fenrotix.apps.fennelin

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.util.UserUtils
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import fenrotix.apps.fennelin.activities.LanguageActivity
import fenrotix.apps.fennelin.activities.MainActivity
import fenrotix.apps.fennelin.activities.OnBoardingActivity
import fenrotix.apps.fennelin.data.ConfigData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** App start, onboarding, language and main screens, started as Android starts them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FirebaseFirestore.resetForTest()
        UserUtils.signedIn = false
        UserUtils.config = ConfigData()
    }

    @After
    fun tearDown() = FirebaseApp.clearInstancesForTest()

    /**
     * Runs every task due on the main looper, so work posted during setup() is done before the
     * asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun nextStarted() = shadowOf(context as android.app.Application).nextStartedActivity

    @Test
    fun launcherStartsApplicationAndOnboardingSlides() {
        assertTrue(context is MyApplication)
        // Exactly one FirebaseApp exists once the application has started.
        assertEquals(1, FirebaseApp.getApps(context).size)
        // The package's launch intent is passed as the starting intent, as a launcher tap would
        // send it.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        Robolectric.buildActivity(OnBoardingActivity::class.java, launcher).setup().use { controller ->
            idle()
            val activity = controller.get()
            val pager = activity.findViewById<ViewPager>(R.id.view_pager)
            assertEquals(3, pager.adapter!!.count)
            assertTrue(activity.findViewById<WormDotsIndicator>(R.id.dots_indicator).childCount > 0)
            // The launch block loaded the remote config from the store.
            assertTrue(UserUtils.config.in_app_subscription.isNotEmpty())
            // Runs only when the screen system property is set; its value is the PNG path.
            System.getProperty("screen")?.let { showScreen(activity.window.decorView, File(it)) }
        }
    }

    @Test
    fun skipOpensMainFromAnySlide() {
        Robolectric.buildActivity(OnBoardingActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // The pager is moved off the first slide so skip is tested from a later slide.
            activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
            activity.findViewById<Button>(R.id.skip).performClick()
            assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun signedInUserGoesStraightToMain() {
        UserUtils.signedIn = true
        Robolectric.buildActivity(OnBoardingActivity::class.java).setup().use { controller ->
            assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
            assertTrue(controller.get().isFinishing)
            // The pager has no adapter: a signed-in start leaves before the slides are set up.
            assertEquals(null, controller.get().findViewById<ViewPager>(R.id.view_pager).adapter)
        }
    }

    /**
     * Reads the language code stored under Language in languagepreference, or null if none is
     * stored.
     */
    private fun storedLanguage() =
        context.getSharedPreferences("languagepreference", Context.MODE_PRIVATE).getString("Language", null)

    @Test
    fun tappedLanguageIsStoredAndMainOpens() {
        Robolectric.buildActivity(LanguageActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.findViewById<RadioButton>(R.id.french).performClick()
            activity.findViewById<Button>(R.id.select).performClick()
            assertEquals("fr", storedLanguage())
            assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        }
    }

    @Test
    fun storedLanguageIsPreselectedAndKeptBySelect() {
        // commit writes the preference at once, so the activity reads "de" when it starts.
        context.getSharedPreferences("languagepreference", Context.MODE_PRIVATE).edit().putString("Language", "de").commit()
        Robolectric.buildActivity(LanguageActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // The stored code selects its radio button when the screen opens.
            assertTrue(activity.findViewById<RadioButton>(R.id.german).isChecked)
            activity.findViewById<Button>(R.id.select).performClick()
            assertEquals("de", storedLanguage())
        }
    }

    /** Prints the screen's views (id and text) and saves a PNG of it: what the README's start command shows. */
    private fun showScreen(root: View, png: File) {
        // Prints one line per view, indented two spaces per depth level: the class name, #id with
        // the resource entry name when the view has an id, and the quoted text of a TextView. It
        // then recurses into each child of a ViewGroup.
        fun walk(view: View, depth: Int) {
            val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
            val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
            println("  ".repeat(depth) + view.javaClass.simpleName + (if (id.isEmpty()) "" else " #$id") + text)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), depth + 1)
        }
        walk(root, 0)
        // Uses the laid-out size; Bitmap.createBitmap throws if the width or height is 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // absoluteFile gives a relative path such as "a.png" a parent, which would otherwise be
        // null; mkdirs creates any missing folders.
        png.absoluteFile.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 is ignored.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to ${png.absolutePath}")
    }
}
