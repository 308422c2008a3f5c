// The start (the host's part, Robolectric being the host): runs the API stand-in with its seed data
// on a free loopback port, opens the launcher activity AllForumsThreads, and prints what it shows.
// Run by the README's start command; surefire's default names leave it out of `mvn test`.
package net.eltator.forum

import android.os.Looper
import android.widget.ListView
import com.squareup.picasso.PicassoProvider
import forumapi.ForumApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val api = ForumApi.seeded()
        System.setProperty("forum.base_url", "http://127.0.0.1:${api.start()}")
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(AllForumsThreads::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listView)
        for (i in 1..200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (list.adapter != null) break
            Thread.sleep(25)
        }
        println("== ${activity.title} (${activity.api})")
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        for (i in 0 until (list.adapter?.count ?: 0)) {
            val t = list.adapter.getItem(i) as ThreadDto
            println("${t.fname}.forumhost.example | ${t.konu} | ${t.username}")
        }
        api.stop()
    }
}
