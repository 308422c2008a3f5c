/*
 * Exercises the hosting screens: buying a ready forum, lifting a suspension, restoring a backup,
 * adding an ad, renaming a forum or nick, and adding an FTP account. Each screen is opened from
 * the launcher's menu after a login. Every test types into the form, presses a button by its
 * label, waits for the toast, then checks the API's stored data and, on success, that the screen
 * is finishing. Failures are checked through the server's error messages and, with the API
 * stopped, through the null error text each form shows while it stays open.
 */
package net.eltator.forum

import android.app.Activity
import android.widget.Spinner
import forumapi.forum
import forumapi.posts
import forumapi.subforums
import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The hosting screens, each opened from its menu item in AllForumsThreads. */
class HostingTest : ApiTest() {
    /**
     * Logs in as the given user, picks the menu item on the launcher and builds the screen it
     * started; this fails if that screen is not T.
     */
    inline fun <reified T : Activity> open(menu: Int, fname: String = "destek", username: String = "yonetici"): T {
        login(fname, username)
        return menu(menu).next<T>()
    }

    @Test
    fun buyReadyForum() {
        val a = open<HazirforumSatinal>(R.id.action_hazirforum_satinal)
        // Waits until the loaded sale list has set its selection.
        waitFor { a.secilen == "haber - 300.0 SP" }
        // The email field is filled from the logged-in user.
        assertEquals("yonetici@destek.example", a.text(R.id.edit_email))
        a.press("Ziyaret Et")
        val visit = shadowOf(a).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, visit.component!!.className)
        assertEquals("http://haber.10tl.net", visit.getStringExtra("url"))
        a.type(R.id.edit_yeni, "haberim")
        a.press("Satın Al")
        waitToast("İşlem başarılı")
        // The 300 SP price is taken from the buyer's points, leaving 200.
        assertEquals(200, api.user("destek", "yonetici")!!.getInt("newpoints"))
        assertEquals("yonetici", api.forum("haberim")!!.getString("admin"))
        // The new forum starts with its two subforums, and yonetici is its admin.
        assertEquals(listOf("Gündem", "Spor"), api.subforums("haberim").map { it.getString("name") })
        // A closing alert follows; OK opens the new forum's address and finishes the screen.
        okDialog()
        assertEquals("http://haberim.10tl.net", shadowOf(a).nextStartedActivity.dataString)
        assertTrue(a.isFinishing)
    }

    @Test
    fun buyRefusedWithoutPointsOrChoice() {
        val a = open<HazirforumSatinal>(R.id.action_hazirforum_satinal, "destek", "ayse")
        waitFor { a.secilen != null }
        a.type(R.id.edit_yeni, "haberim")
        a.press("Satın Al")
        // ayse's 100 points are below the 300 SP price.
        waitToast("Bir hata oluştu:Yeterli puanınız (SP) yok")
        // Emptying the sale list leaves the next screen with nothing to choose.
        api.data.put("satiliklar", JSONArray())
        val b = open<HazirforumSatinal>(R.id.action_hazirforum_satinal, "destek", "ayse")
        b.press("Satın Al")
        waitToast("Bir hata oluştu:Hazır forum bulunamadı")
        // Neither refusal took any of ayse's 100 points.
        assertEquals(100, api.user("destek", "ayse")!!.getInt("newpoints"))
    }

    @Test
    fun fixSuspendedForum() {
        // mehmet is logged in on oyun, so the first try, naming destek, is a forum he does not
        // own.
        val a = open<AskidakiForumDuzelt>(R.id.action_forum_askidan_al, "oyun", "mehmet")
        a.type(R.id.edit_fname, "destek")
        a.press("Düzelt")
        // Each press asks for confirmation before sending.
        okDialog()
        waitToast("Bir hata oluştu:Size ait böyle bir forum yok")
        a.type(R.id.edit_fname, "oyun")
        a.press("Düzelt")
        okDialog()
        waitToast("Düzeltme başarılı")
        assertFalse(api.forum("oyun")!!.getBoolean("suspended"))
        assertTrue(a.isFinishing)
    }

    /**
     * Fills and submits the restore form, then confirms its alert.
     */
    fun RestoreForum.restore(fname: String, admin: String, pass: String) {
        type(R.id.edit_fname, fname)
        type(R.id.edit_adminusername, admin)
        type(R.id.edit_adminpass, pass)
        press("Geri Yükle")
        okDialog()
    }

    @Test
    fun restoreFromBackup() {
        val a = open<RestoreForum>(R.id.action_forum_restore)
        // Waits for the backup dates to load and this date to be picked.
        waitFor { a.secilen_tarih == "2026-11-30" }
        a.restore("destek", "yonetici", "admin1")
        waitToast("Forum restore başarılı")
        // After the restore, destek holds only posts 1 and 3.
        assertEquals(listOf(1, 3), api.posts("destek").map { it.getInt("pid") })
        assertTrue(a.isFinishing)
    }

    @Test
    fun restoreRefusedForWrongAdminOrDate() {
        val a = open<RestoreForum>(R.id.action_forum_restore)
        waitFor { a.secilen_tarih != null }
        a.restore("destek", "yonetici", "yanlis")
        waitToast("Bir hata oluştu:Forum adı, yönetici adı veya şifresi yanlış")
        a.restore("oyun", "mehmet", "admin2")
        waitToast("Bir hata oluştu:Bu tarihte yedek yok")
        // Neither refusal changed any of the 4 posts.
        assertEquals(4, api.posts().size)
    }

    @Test
    fun addAd() {
        val a = open<ReklamEkle>(R.id.action_reklam_ekle)
        // Selects the third spinner entry, which the screen reads as 3 days.
        a.findViewById<Spinner>(R.id.spinner).setSelection(2, false)
        waitFor { a.secilen == "3" }
        a.press("Reklam Ekle")
        // This first press has no ad text yet, so the server refuses it.
        waitToast("Bir hata oluştu:Gün sayısı ve reklam metni gerekli")
        a.type(R.id.edit_reklam, "Yeni forumumuz açıldı")
        a.type(R.id.edit_link, "http://haber.10tl.net")
        a.press("Reklam Ekle")
        waitToast("İşlem başarılı")
        val r = api.rows("reklamlar").single()
        assertEquals("Yeni forumumuz açıldı", r.getString("reklam"))
        // The ad's end date is 3 days from today.
        assertEquals(LocalDate.now().plusDays(3).toString(), r.getString("bitis"))
        assertTrue(a.isFinishing)
    }

    /**
     * Fills the rename form for destek with its admin login and presses Değiştir; the caller picks
     * the new name.
     */
    fun RenameForum.rename(yeni: String) {
        type(R.id.edit_oldfname, "destek")
        type(R.id.edit_fname, yeni)
        type(R.id.edit_adminusername, "yonetici")
        type(R.id.edit_adminpass, "admin1")
        press("Değiştir")
    }

    @Test
    fun renameForum() {
        val a = open<RenameForum>(R.id.action_forum_rename).apply { rename("yardim") }
        waitToast("Forum isim değiştirme başarılı")
        assertNotNull(api.forum("yardim"))
        assertNotNull(api.user("yardim", "ayse"))
        // Posts, users and subforums move to the new name, and nothing is left under destek.
        assertEquals(listOf(1, 3, 4), api.posts("yardim").map { it.getInt("pid") })
        assertEquals(2, api.subforums("yardim").size)
        assertTrue(api.posts("destek").isEmpty())
        assertTrue(a.isFinishing)
    }

    @Test
    fun renameNick() {
        val a = open<RenameNick>(R.id.action_nick_rename, "destek", "ayse")
        a.type(R.id.edit_newusername, "aysegul")
        a.press("Değiştir")
        waitToast("İsim/nick değiştirme başarılı")
        // uid 2 is the renamed user, and both of its posts carry the new name.
        assertEquals("aysegul", api.rows("users").single { it.getInt("uid") == 2 }.getString("username"))
        assertEquals(listOf("aysegul", "aysegul"), api.posts().filter { it.getInt("uid") == 2 }.map { it.getString("username") })
        assertTrue(a.isFinishing)
    }

    @Test
    fun addFtpAccount() {
        val a = open<FtpEkle>(R.id.action_ftp_ekle)
        a.type(R.id.edit_kullanici, "destekftp")
        a.type(R.id.edit_sifre, "gizli")
        a.press("FTP Ekle")
        waitToast("İşlem başarılı")
        // The new FTP account is tied to the logged-in forum, destek.
        assertEquals("destek", api.rows("ftp").single { it.getString("fusername") == "destekftp" }.getString("fname"))
        assertTrue(a.isFinishing)
    }

    /** With the server unreachable, each form says so and stays open; so do the lists loaded on open. */
    @Test
    fun unreachableServerSaysSo() {
        // All forms are opened while the API is up, since open logs in and loads the launcher's
        // feed through it.
        val r = open<RenameForum>(R.id.action_forum_rename)
        val n = open<RenameNick>(R.id.action_nick_rename)
        val f = open<FtpEkle>(R.id.action_ftp_ekle)
        val d = open<AskidakiForumDuzelt>(R.id.action_forum_askidan_al)
        val k = open<ReklamEkle>(R.id.action_reklam_ekle)
        api.stop()
        // newToast waits for a fresh toast each time, because several forms repeat the same text.
        newToast("İsim değiştirilemedi:null") { r.rename("yardim") }
        newToast("İsim değiştirilemedi:null") { n.press("Değiştir") }
        newToast("Bir hata oluştu:null") { f.press("FTP Ekle") }
        newToast("Bir hata oluştu:null") { d.press("Düzelt"); okDialog() }
        newToast("Bir hata oluştu:null") { k.press("Reklam Ekle") }
        lateinit var h: HazirforumSatinal
        // These two screens load a list when they open, so opening them already fails with a
        // toast, and pressing their button fails again.
        newToast("Bir hata oluştu:null") { h = menu(R.id.action_hazirforum_satinal).next() }
        newToast("Bir hata oluştu:null") { h.press("Satın Al") }
        lateinit var g: RestoreForum
        newToast("Bir hata oluştu:null") { g = menu(R.id.action_forum_restore).next() }
        newToast("Bir hata oluştu:null") { g.restore("destek", "yonetici", "admin1") }
        // Every form stayed open after its failure.
        assertTrue(listOf(r, n, f, d, k, h, g).none { it.isFinishing })
    }

    @Test
    fun takenNamesRefused() {
        // oyun is already taken, so the rename is refused.
        open<RenameForum>(R.id.action_forum_rename).rename("oyun")
        waitToast("İsim değiştirilemedi:Bu forum adı alınmış")
        val n = open<RenameNick>(R.id.action_nick_rename, "destek", "ayse")
        // Yonetici differs from yonetici only in case and is still refused.
        n.type(R.id.edit_newusername, "Yonetici")
        n.press("Değiştir")
        waitToast("İsim değiştirilemedi:Bu kullanıcı adı alınmış")
        val t = open<FtpEkle>(R.id.action_ftp_ekle)
        t.type(R.id.edit_kullanici, "mehmetftp")
        t.press("FTP Ekle")
        waitToast("Bir hata oluştu:Bu FTP kullanıcı adı alınmış")
        val h = open<HazirforumSatinal>(R.id.action_hazirforum_satinal)
        waitFor { h.secilen != null }
        h.type(R.id.edit_yeni, "oyun")
        h.press("Satın Al")
        waitToast("Bir hata oluştu:Bu forum adı alınmış")
        // Only the two seeded forums exist after all four refusals.
        assertEquals(2, api.rows("forums").size)
    }
}
