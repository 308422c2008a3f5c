package net.eltator.forum

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import forumapi.ForumApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Starts the API stand-in on a free loopback port and points the app's base_url at it. */
@RunWith(RobolectricTestRunner::class)
abstract class ApiTest {
    lateinit var api: ForumApi

    @Before
    fun startApi() {
        api = ForumApi.seeded()
        System.setProperty("forum.base_url", "http://127.0.0.1:${api.start()}")
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopApi() = api.stop()

    val app get() = RuntimeEnvironment.getApplication()

    /** Logs in as the app does: fname and the session in prefs. */
    fun login(fname: String = "destek", username: String = "ayse") {
        val u = Utils(app)
        u.add_update_setting("fname", fname)
        u.add_update_setting("username", username)
        u.save_session(api.login(fname, username, "1234"))
    }

    /** Runs the main looper until cond holds; the app's calls run on their own threads. */
    fun waitFor(cond: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    fun waitToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast()?.toString()?.contains(text) == true }

    /** Runs the action and waits for a new toast with exactly this text. */
    fun newToast(text: String, action: () -> Unit) {
        val shown = ShadowToast.shownToastCount()
        action()
        waitFor { ShadowToast.shownToastCount() > shown && ShadowToast.getTextOfLatestToast()?.toString() == text }
    }

    /** Picks a menu item on the launcher once its feed has loaded (so its toast comes first). */
    fun menu(id: Int): AllForumsThreads {
        val shown = ShadowToast.shownToastCount()
        val a = Robolectric.buildActivity(AllForumsThreads::class.java).setup().get()
        waitFor { ShadowToast.shownToastCount() > shown }
        return a.also { shadowOf(it).clickMenuItem(id) }
    }

    /** Waits for the app's alert and presses its OK button. */
    fun okDialog() {
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /** Presses the layout button with this text (the layouts' buttons have no ids). */
    fun Activity.press(text: String) = ArrayList<View>()
        .also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { it is Button }.performClick()

    /** Starts the activity the last action asked for, checking it is the expected one. */
    inline fun <reified T : Activity> Activity.next(): T {
        val i: Intent = shadowOf(this).nextStartedActivity
        assertEquals(T::class.java.name, i.component?.className)
        return Robolectric.buildActivity(T::class.java, i).setup().get()
    }
}
