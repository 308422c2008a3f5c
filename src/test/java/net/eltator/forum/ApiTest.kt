package net.eltator.forum

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import forumapi.ForumApi
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
