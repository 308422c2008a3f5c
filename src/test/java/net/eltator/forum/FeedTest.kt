/*
 * Drives AllForumsThreads under Robolectric against the local forum API that ApiTest starts. It
 * checks each menu feed, swipe refresh, a failed reload, row taps opening BrowserActivity, login
 * and logout, and the share and download items. Screens are chained by taking the Intent one
 * activity started and building the next from it. Network results are awaited by running the main
 * looper through waitFor.
 */
package net.eltator.forum

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import forumapi.addPost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The launcher's feeds, login/logout and the menu's share and download. */
class FeedTest : ApiTest() {
    /**
     * Passing the Intent a menu item started opens that item's feed in a new launcher.
     */
    fun launcher(intent: Intent? = null) = Robolectric.buildActivity(AllForumsThreads::class.java, intent).setup().get()

    /**
     * The adapter is set only once a feed has loaded, so waiting for it means the rows are in.
     */
    fun Activity.rows(): ListView = findViewById<ListView>(R.id.listView).also { l -> waitFor { l.adapter != null } }

    /** Clicks the menu item and returns the Intent it started. */
    fun Activity.menu(id: Int): Intent = shadowOf(this).run { clickMenuItem(id); nextStartedActivity }

    @Test
    fun menuFeedsShowTheirRowsNewestFirst() {
        login()
        val home = launcher()
        // Maps each menu item to the row count its feed gives for the seeded data.
        val feeds = mapOf(R.id.action_genelbakis to 3, R.id.action_genelbakis2 to 4, R.id.action_threads to 2,
            R.id.action_posts to 3, R.id.action_destekforumu_posts to 3)
        for ((item, count) in feeds) {
            val list = launcher(home.menu(item)).rows()
            assertEquals(count, list.adapter.count)
            val pids = (0 until count).map { (list.adapter.getItem(it) as ThreadDto).pid }
            // Checks the order: the shown pids must equal themselves sorted from largest down,
            // e.g. [4, 3, 1].
            assertEquals(pids.sortedDescending(), pids)
        }
    }

    @Test
    fun loggedInFeedRefusedWithoutSession() {
        // There is no login() first, so this logged-in feed has no session and the toast carries
        // the server's refusal.
        launcher(Intent().putExtra("api", "/get_forum_threads"))
        waitToast("Konular yüklenemedi: Giriş yapılmamış")
    }

    @Test
    fun swipeRefreshReloads() {
        val a = launcher()
        val list = a.rows()
        // Adds a fourth post to the feed that showed 3 rows.
        api.addPost(api.user("destek", "ayse")!!, 1, 4, "Yeni", "...")
        val srl = a.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // The listener field is private, so reflection reaches it to run a refresh without a touch
        // gesture.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { list.adapter.count == 4 }
    }

    @Test
    fun failedReloadEmptiesTheList() {
        val a = launcher()
        val list = a.rows()
        // With the API stopped the reload fails, and the toast shows null as the error text.
        api.stop()
        a.onClick_all_threads(null)
        waitToast("Konular yüklenemedi: null")
        // Laying the list out makes its count pick up the adapter's latest change.
        list.layout(0, 0, 480, 800)
        assertEquals(0, list.count)
    }

    @Test
    fun tapRowOpensBrowserWithItsUrl() {
        val list = launcher().rows()
        val row = list.adapter.getItem(0) as ThreadDto
        // Clicking row 0 must start BrowserActivity with that row's url extra, and the WebView
        // must then load it.
        list.performItemClick(null, 0, 0)
        val next = shadowOf(list.context as Activity).nextStartedActivity
        assertEquals(row.url, next.getStringExtra("url"))
        val b = Robolectric.buildActivity(BrowserActivity::class.java, next).setup().get()
        assertEquals(row.url, shadowOf(b.findViewById<WebView>(R.id.browser_webview)).lastLoadedUrl)
    }

    /**
     * Opens the login form from the launcher's menu, fills in user ayse with the given password
     * and presses Giriş. The caller waits for the result.
     */
    fun loginForm(password: String): Activity {
        val next = launcher().menu(R.id.action_login)
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val a = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        a.findViewById<EditText>(R.id.edit_username).setText("ayse")
        a.findViewById<EditText>(R.id.edit_password).setText(password)
        a.press("Giriş")
        return a
    }

    @Test
    fun loginSavesSessionAndOpensForumPosts() {
        val a = loginForm("1234")
        waitToast("Login Başarılı")
        // On the API side, the session Utils saved must belong to ayse.
        assertTrue(api.sessions[Utils(app).get_session()]!!.getString("username") == "ayse")
        assertEquals("/get_forum_posts", shadowOf(a).nextStartedActivity.getStringExtra("api"))
    }

    @Test
    fun wrongPasswordIsRefused() {
        loginForm("yanlis")
        waitToast("Login yapılamadı")
        assertFalse(Utils(app).is_loged_in())
    }

    @Test
    fun logoutThenLoginItemsOpenLogin() {
        login()
        val a = launcher()
        // Logout clears the session and returns to the all-forums feed, so the new-thread item
        // then leads to the login screen.
        assertEquals("/get_all_forum_threads", a.menu(R.id.action_logout).getStringExtra("api"))
        assertFalse(Utils(app).is_loged_in())
        assertEquals(LoginActivity::class.java.name, a.menu(R.id.action_newthread).component!!.className)
    }

    @Test
    fun shareAndDownloadTheApp() {
        val a = launcher()
        val share = a.menu(R.id.action_paylas).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://forum.example/download/Forum_Programi.apk"))
        shadowOf(a).clickMenuItem(R.id.action_download)
        // Download first asks for confirmation; pressing OK then starts a view of the APK address.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://forum.example/download/Forum_Programi.apk", view.dataString)
    }
}
