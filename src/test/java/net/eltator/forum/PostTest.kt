/*
 * Exercises the all-forums feed's row icons (reply, thanks star, reshare, share and the author
 * name) and the new-thread flow, then checks the posts and user counters the test API ends up
 * with. The lazy list logs in, starts AllForumsThreads and waits for an adapter; it is also what
 * sets home, so any helper that uses home must touch list first. Robolectric does not launch
 * started activities, so tests take the started intent from home or from a screen and build the
 * next activity themselves.
 */
package net.eltator.forum

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import forumapi.addPost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** What the feed rows' icons and names do, and a new thread from the menu. */
class PostTest : ApiTest() {
    lateinit var home: AllForumsThreads

    /** Logged in as destek/ayse: the feed of all forums' posts, loaded once. */
    val list: ListView by lazy {
        login()
        home = Robolectric.buildActivity(AllForumsThreads::class.java,
            Intent().putExtra("api", "/get_all_forum_threads2")).setup().get()
        home.findViewById<ListView>(R.id.listView).also { l -> waitFor { l.adapter != null } }
    }

    /** The row view of post pid, as the list builds it (or binds it into old). */
    fun row(pid: Int, old: View? = null): View =
        list.adapter.getView((0 until list.adapter.count).first { (list.adapter.getItem(it) as ThreadDto).pid == pid }, old, list)

    /**
     * posts rows whose konu column equals the argument, in the order rows gives them, so last() is
     * the newest.
     */
    fun posts(konu: String) = api.rows("posts").filter { it.getString("konu") == konu }

    @Test
    fun replyIconOnOwnForumPostsAReply() {
        // Post 2 hides its reply icon while post 1 shows it.
        assertEquals(View.GONE, row(2).findViewById<View>(R.id.reply).visibility)
        val reply = row(1).findViewById<View>(R.id.reply)
        assertEquals(View.VISIBLE, reply.visibility)
        reply.performClick()
        // The reply icon opens a MaterialDialog with a text input, and its positive button sends.
        val d = ShadowDialog.getLatestDialog() as MaterialDialog
        d.getInputField().setText("Cevabım")
        d.getActionButton(WhichButton.POSITIVE).performClick()
        waitToast("Konu Gonderildi")
        // The reply is stored under thread 1 with Re: before the original subject.
        val p = posts("Re:Hoş geldiniz").last()
        assertEquals(1, p.getInt("tid"))
        assertEquals("Cevabım", p.getString("icerik"))
    }

    @Test
    fun starIconCountsAThank() {
        val v = row(1)
        v.findViewById<View>(R.id.star).performClick()
        // Starring post 1 raises yonetici's thxcount to 6 and ayse's thx to 2.
        waitFor { api.user("destek", "yonetici")!!.getInt("thxcount") == 6 }
        assertEquals(2, api.user("destek", "ayse")!!.getInt("thx"))
        // Binding post 2 and then post 1 into the same recycled view checks that the star is set
        // for each row, off for 2 and on for the thanked 1, rather than kept from the last bind.
        fun star(r: View) = shadowOf(r.findViewById<ImageView>(R.id.star).drawable).createdFromResId
        assertEquals(android.R.drawable.btn_star_big_off, star(row(2, v)))
        assertEquals(android.R.drawable.btn_star_big_on, star(row(1, v)))
    }

    /** Re-shares row pid and answers its subforum selector. */
    fun reshare(pid: Int, answer: (AlertDialog) -> Unit) {
        // The previous dialog is kept so the wait below accepts only a new one, compared by
        // identity.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        row(pid).findViewById<View>(R.id.rt).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before } }
        answer(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun rtIconResharesToTheChosenSubforum() {
        // Item 1 of the selector is forum 1; the copy of post 4 gets a new thread id above 3.
        reshare(4) { shadowOf(it).clickOnItem(1) }
        waitToast("Paylaşım yapıldı")
        val copy = posts("Şifremi unuttum").last()
        assertEquals(1, copy.getInt("fid"))
        assertTrue(copy.getInt("tid") > 3)
    }

    @Test
    fun reshareWithNoPickEnds() {
        reshare(4) { it.cancel() }
        reshare(4) { shadowOf(it).clickOnItem(0) }
        reshare(1) { shadowOf(it).clickOnItem(1) }
        waitToast("Paylaşım yapıldı")
        // Cancelling and picking item 0 must copy nothing, so the pause gives any late copy time
        // to appear before the counts: post 4's subject stays at one post, while post 1's gets its
        // one copy.
        Thread.sleep(1500)
        assertEquals(1, posts("Şifremi unuttum").size)
        assertEquals(2, posts("Hoş geldiniz").size)
    }

    @Test
    fun shareIconSharesTheThreadUrl() {
        row(3).findViewById<View>(R.id.share).performClick()
        // The started activity wraps the share intent in EXTRA_INTENT, as a chooser does; its text
        // holds the thread link with tid 1 and pid 3.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://destek.forumhost.example/showthread.php?tid=1&pid=3"))
    }

    fun userinfo(pid: Int): UserinfoActivity {
        row(pid).findViewById<View>(R.id.txt_uid).performClick()
        val next = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(UserinfoActivity::class.java, next).setup().get()
    }

    @Test
    fun nameTapShowsUserinfoAndSwipeStepsPid() {
        // Adds a reply by yonetici so that a post after pid 4 exists.
        api.addPost(api.user("destek", "yonetici")!!, 2, 1, "Re:Hoş geldiniz", "Rica ederim")
        val u = userinfo(4)
        waitFor { u.text(R.id.txt_username) == "ayse (Üye)" }
        // ayse's points, thanks received and given, thread count and reply count.
        assertEquals(listOf("100", "0", "1", "1", "2"), listOf(R.id.txt_sanalpara, R.id.txt_aldigi_tesekkur,
            R.id.txt_verdigi_tesekkur, R.id.txt_konu_sayisi, R.id.txt_yorum_sayisi).map { u.text(it) })
        u.load_next_user()
        waitFor { u.text(R.id.txt_username) == "yonetici (Yönetici)" }
        // load_next_user steps from pid 4 to 5, the added post, and shows its author with 5 thanks
        // received.
        assertEquals(5, u.pid)
        assertEquals("5", u.text(R.id.txt_aldigi_tesekkur))
    }

    @Test
    fun unknownPidKeepsTheUserShown() {
        val u = userinfo(4)
        waitFor { u.text(R.id.txt_username) == "ayse (Üye)" }
        u.load_next_user()
        // With no pid 5 the load fails and pid stays 4.
        waitToast("User bilgisi alinamadi")
        assertEquals(4, u.pid)
    }

    fun newThread(): NewThread {
        // Touches list so home exists and the user is logged in before its menu is used.
        list
        shadowOf(home).clickMenuItem(R.id.action_newthread)
        val n = Robolectric.buildActivity(NewThread::class.java, shadowOf(home).nextStartedActivity).setup().get()
        n.findViewById<EditText>(R.id.edit_konu).setText("Yeni konu")
        n.findViewById<EditText>(R.id.edit_icerik).setText("Merhaba")
        return n
    }

    @Test
    fun newThreadFromMenuWithPickedSubforum() {
        val n = newThread()
        n.press("Alt Forum Seç")
        // The subforum picker is started for a result; the test builds it, taps position 1 and
        // hands its result intent back to NewThread.
        val pick = shadowOf(n).nextStartedActivityForResult
        val f = Robolectric.buildActivity(Subforums::class.java, pick.intent).setup().get()
        val list = f.findViewById<ListView>(R.id.listView)
        waitFor { list.adapter?.count == 2 }
        list.performItemClick(null, 1, 1)
        shadowOf(n).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(f).resultIntent)
        assertEquals("Duyurular", n.text(R.id.textsubforum))
        n.press("Kaydet")
        waitToast("Konu Gonderildi")
        assertTrue(n.isFinishing)
        // Position 1 is Duyurular, which is stored as fid 2.
        assertEquals(2, posts("Yeni konu").single().getInt("fid"))
    }

    @Test
    fun newThreadWithNoPickIsRefused() {
        val n = newThread()
        n.press("Kaydet")
        // Saving with no subforum chosen is refused and nothing is stored.
        waitToast("Konu Gonderilemedi:Alt forum seçilmedi")
        assertTrue(posts("Yeni konu").isEmpty())
    }

    @Test
    fun unreachableServerIsAFailure() {
        // Taken before api.stop(), because row(1) first loads the feed from the server.
        val reply = row(1).findViewById<View>(R.id.reply)
        val n = newThread()
        api.stop()
        newToast("Konu Gonderilemedi:null") { n.press("Kaydet") }
        assertFalse(n.isFinishing)
        n.press("Alt Forum Seç")
        // Once the server is gone, the picker cannot load its subforums.
        newToast("Alt forumlar yüklenemedi") { Robolectric.buildActivity(Subforums::class.java, shadowOf(n).nextStartedActivityForResult.intent).setup() }
        newToast("Konu Gonderilemedi:null") {
            reply.performClick()
            val d = ShadowDialog.getLatestDialog() as MaterialDialog
            d.getInputField().setText("Cevabım")
            d.getActionButton(WhichButton.POSITIVE).performClick()
        }
    }
}
