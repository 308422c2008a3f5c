/*
 * Drives the forum app's message, points, shop, forum search, about and feedback screens with
 * Robolectric against the test API that ApiTest holds, then checks both what the screens show and
 * the rows left in the API's tables. Small helpers chain the navigation the tests repeat: inbox
 * logs in and goes through the user menu, firstPm opens the inbox's first row, and shopRow opens
 * one shop item. The row readers (pm, points, item) query the API directly, so each test reads
 * them only after the step it waits on.
 */
package net.eltator.forum

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Clicks row i of the activity's listView with position and id both i and no row view, which
 * reaches the list's item-click listener as a tap would.
 */
private fun Activity.row(i: Int) = findViewById<ListView>(R.id.listView).performItemClick(null, i, i.toLong())

class MessagesTest : ApiTest() {
    // The pms row whose pmid is id, or null once it is deleted or if it never existed.
    fun pm(id: Int) = api.rows("pms").find { it.getInt("pmid") == id }
    // Reads newpoints of username in forum destek; the !! fails the test if that user is missing.
    fun points(username: String) = api.user("destek", username)!!.getInt("newpoints")
    // The shop_items row with iid id, or null after it is deleted.
    fun item(id: Int) = api.rows("shop_items").find { it.getInt("iid") == id }

    fun inbox(): PrivateMessages {
        login()
        // Logs in, opens the user control panel from the menu and presses its Özel Mesajlar
        // button, then waits for the read toast so callers act on the filled list.
        val a = menu(R.id.action_usercp).next<MenuActivity>().apply { press("Özel Mesajlar") }.next<PrivateMessages>()
        waitToast("ÖM okundu..")
        return a
    }

    // Waits until txtFrom is non-empty, so callers that reply or delete act on a message whose
    // details have arrived.
    fun firstPm() = inbox().apply { row(0) }.next<PrivateMessage>().also { p -> waitFor { p.text(R.id.txtFrom) != "" } }

    // The tests below tie row 0 to item 1 (5 in stock), row 1 to an item with no stock and row 2
    // to item 3, which offers edit and delete.
    fun shopRow(i: Int): BuyItem {
        val s = menu(R.id.action_shop_items).next<ShopItems>()
        waitToast("Ürünler yüklendi")
        s.row(i)
        return s.next()
    }

    @Test
    fun userCpInboxOpensMessageAndMarksItRead() {
        val a = inbox()
        val list = a.findViewById<ListView>(R.id.listView)
        assertEquals(listOf("Hoş geldin", "Puan eklendi"), (0 until list.count).map { (list.adapter.getItem(it) as UserDto).comment })
        // Row 0 is built with a bold subject before it is opened, which marks it unread.
        val unread = list.adapter.getView(0, null, list).findViewById<TextView>(R.id.txt_pm_konu)
        assertEquals(Typeface.DEFAULT_BOLD, unread.typeface)
        a.row(0)
        val p = a.next<PrivateMessage>()
        waitFor { p.text(R.id.txtPm) == "Foruma hoş geldin Ayşe." }
        assertEquals("yonetici", p.text(R.id.txtFrom))
        // Opening row 0 sets readtime on pm 2 in the API, so row 0 is message 2.
        assertNotEquals(0, pm(2)!!.getInt("readtime"))
    }

    @Test
    fun loginScreenOpensInbox() {
        login()
        // After login(), a fresh login screen reaches the inbox through its own Özel Mesajlar
        // button.
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply { press("Özel Mesajlar") }.next<PrivateMessages>()
        waitToast("ÖM okundu..")
    }

    @Test
    fun messageIsDeletedAfterConfirm() {
        val p = firstPm()
        p.press("Sil")
        okDialog()
        waitToast("Silindi")
        // After the confirm, the screen finishes and pm 2 is gone from the API.
        assertTrue(p.isFinishing)
        assertNull(pm(2))
    }

    @Test
    fun replyQuotesAndSends() {
        val p = firstPm()
        p.press("Cevapla")
        val w = p.next<MesajYaz>()
        assertEquals("yonetici", w.text(R.id.edit_kime))
        assertEquals("[quote]\nForuma hoş geldin Ayşe.\n[/quote]\n\n", w.text(R.id.edit_mesaj))
        w.press("Gönder")
        okDialog()
        assertTrue(w.isFinishing)
        val sent = api.rows("pms").last()
        // The reply goes to user id 1 from id 2 and keeps the original subject without a prefix.
        assertEquals(listOf(1, 2, "Hoş geldin"), listOf(sent.getInt("toid"), sent.getInt("fromid"), sent.getString("subject")))
    }

    @Test
    fun moneyIconSendsPoints() {
        login()
        val u = Robolectric.buildActivity(UserinfoActivity::class.java, Intent(app, UserinfoActivity::class.java)
            .putExtra("avatarurl", "http://destek.forumhost.example/uploads/avatars/avatar_1.png").putExtra("username", "yonetici")
            .putExtra("fname2", "destek").putExtra("pid", 1).putExtra("subject", "Hoş geldiniz")).setup().get()
        // Waits for yonetici's balance of 500 so the sums checked below start from a known value.
        waitFor { u.text(R.id.txt_sanalpara) == "500" }
        u.findViewById<View>(R.id.image_money).performClick()
        val s = u.next<SpGonder>()
        assertEquals("20", s.text(R.id.edit_miktar))
        s.press("Gönder")
        okDialog()
        assertTrue(s.isFinishing)
        // Sending the prefilled 20 moves ayse from 100 to 80 and yonetici from 500 to 520.
        assertEquals(listOf(80, 520), listOf(points("ayse"), points("yonetici")))
    }

    @Test
    fun refusedFormsSayWhy() {
        login()
        val s = menu(R.id.action_spgonder).next<SpGonder>()
        s.type(R.id.edit_touser, "kimse")
        s.type(R.id.edit_miktar, "5")
        s.press("Gönder")
        waitToast("SP Gonderilemedi:Kullanıcı bulunamadı: kimse")
        s.type(R.id.edit_touser, "yonetici")
        s.type(R.id.edit_miktar, "0")
        s.press("Gönder")
        waitToast("Miktar sıfırdan büyük olmalı")
        // 101 is one more than ayse's 100 points, so the send is refused and her balance stays
        // 100, as checked below.
        s.type(R.id.edit_miktar, "101")
        s.press("Gönder")
        waitToast("Yeterli puanınız yok")
        assertEquals(100, points("ayse"))
        val w = menu(R.id.action_usercp).next<MenuActivity>().apply { press("Mesaj Yaz") }.next<MesajYaz>()
        w.type(R.id.edit_kime, "kimse")
        w.press("Gönder")
        waitToast("Mesaj gönderilemedi...")
        val f = menu(R.id.action_feedback).next<Feedback>()
        f.press("Gönder")
        waitToast("Geri bildirim gönderilemedi:Mesaj boş olamaz")
        // The pms table still holds 3 rows, so the refused message stored nothing.
        assertEquals(3, api.rows("pms").size)
    }

    @Test
    fun emptyListsSaySo() {
        // mehmet on forum oyun sees an empty inbox, a shop with no items and no forum matching
        // yok.
        login("oyun", "mehmet")
        menu(R.id.action_usercp).next<MenuActivity>().apply { press("Özel Mesajlar") }.next<PrivateMessages>()
        waitToast("ÖM Okunamadı/Yok..")
        menu(R.id.action_shop_items).next<ShopItems>()
        waitToast("Hiç ürün yok, Dükkandan ürün ekleyiniz!")
        val a = menu(R.id.action_forumara).next<forum_ara>()
        a.type(R.id.edit_fname, "yok")
        a.press("Ara")
        waitFor { a.text(R.id.edit_sonuc) == "Hiçbir forum bulunamadı.." }
    }

    @Test
    fun refusedListsSaySo() {
        // Without login() the inbox request fails with the generic error text.
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply { press("Özel Mesajlar") }.next<PrivateMessages>()
        waitToast("Bir hata olustu..")
        // Stores forum destek with a session value the API refuses, so the shop list load fails.
        Utils(app).run { add_update_setting("fname", "destek"); save_session("eski-oturum") }
        menu(R.id.action_shop_items).next<ShopItems>()
        waitToast("Ürünler yüklenemedi")
    }

    @Test
    fun missingMessageSaysSo() {
        login()
        // pmId 99 matches no message, so the screen only toasts.
        Robolectric.buildActivity(PrivateMessage::class.java, Intent(app, PrivateMessage::class.java).putExtra("pmId", 99)).setup()
        waitToast("ÖM yok/hata oluştu")
    }

    /** With the server unreachable, each screen shows its failure and stays open. */
    @Test
    fun unreachableServerSaysSo() {
        // Every screen is opened while the API is still up, so each is already open when
        // api.stop() cuts the server off.
        val p = firstPm()
        val sp = menu(R.id.action_spgonder).next<SpGonder>()
        val s = menu(R.id.action_shop_items).next<ShopItems>()
        waitToast("Ürünler yüklendi")
        val b = s.apply { row(2) }.next<BuyItem>()
        val d = b.apply { press("Düzenle") }.next<DuzenleShopItem>()
        val ara = menu(R.id.action_forumara).next<forum_ara>()
        api.stop()
        // ListView updates its count only during layout after a data change, so the layout call
        // lets count show that the failed reload emptied the list.
        val list = s.findViewById<ListView>(R.id.listView)
        newToast("Ürünler yüklenemedi") { s.onClick_reload(list) }
        list.layout(0, 0, 480, 800)
        assertEquals(0, list.count)
        // Each expected text has null after the colon, the exact form these screens show when a
        // call gets no answer.
        newToast("Silinemedi:null") { p.press("Sil"); okDialog() }
        newToast("SP Gonderilemedi:null") { sp.press("Gönder") }
        newToast("Satın alma yapılamadı:null") { b.press("Satın Al") }
        newToast("Silme Yapılamadı:null") { b.press("Sil") }
        newToast("İşlem yapılamadı:null") { d.press("Kaydet") }
        newToast("Forum aranamadı: null") { ara.press("Ara") }
        // The failing screens stay open, unlike their success paths, which finish.
        assertTrue(listOf(p, sp, d).none { it.isFinishing })
    }

    @Test
    fun shopBuysItem() {
        login()
        val s = menu(R.id.action_shop_items).next<ShopItems>()
        waitToast("Ürünler yüklendi")
        s.row(1)
        waitToast("Bu ürünün stoğu yok")
        s.row(0)
        val b = s.next<BuyItem>()
        assertEquals(View.INVISIBLE, b.findViewById<View>(R.id.but_duzenle).visibility)
        b.type(R.id.edit_miktar, "2")
        b.press("Satın Al")
        waitToast("Satın alma tamamlandı..")
        // Buying 2 of item 1 at 25 each: stock 5 to 3, ayse 100 to 50, and the 50 reaches
        // yonetici, 500 to 550.
        assertEquals(listOf(3, 50, 550), listOf(item(1)!!.getInt("stock"), points("ayse"), points("yonetici")))
    }

    @Test
    fun ownerEditsItem() {
        login()
        val b = shopRow(2)
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.but_sil).visibility)
        b.press("Düzenle")
        val d = b.next<DuzenleShopItem>()
        d.type(R.id.edit_fiyat, "35")
        d.press("Kaydet")
        waitToast("İşlem tamamlandı..")
        // Only the price changes; item 3's stock stays 2.
        assertEquals(listOf(35, 2), listOf(item(3)!!.getInt("price"), item(3)!!.getInt("stock")))
    }

    @Test
    fun ownerDeletesItem() {
        login()
        shopRow(2).press("Sil")
        waitToast("Silindi")
        assertNull(item(3))
    }

    @Test
    fun refusedShopCallsSayWhy() {
        login()
        val b = shopRow(0)
        b.type(R.id.edit_miktar, "9")
        b.press("Satın Al")
        // 9 exceeds the 5 in stock, and the server's reason follows the colon.
        waitToast("Satın alma yapılamadı:Stokta yalnız 5 adet var")
        val d = shopRow(2).apply { press("Düzenle") }.next<DuzenleShopItem>()
        d.type(R.id.edit_isim, "")
        d.press("Kaydet")
        waitToast("İşlem yapılamadı:Geçersiz ürün bilgisi")
        // The refused edit leaves the stored name unchanged.
        assertEquals("Avatar çerçevesi", item(3)!!.getString("name"))
    }

    @Test
    fun searchFindsForums() {
        val a = menu(R.id.action_forumara).next<forum_ara>()
        a.type(R.id.edit_fname, "des")
        a.press("Ara")
        // The substring des matches destek's host; results are listed one per line, so a single
        // match ends in a newline.
        waitFor { a.text(R.id.edit_sonuc) == "destek.forum.example\n" }
    }

    @Test
    fun aboutShowsNameAndVersion() {
        assertEquals("Forum\nSürüm: 1.3", menu(R.id.action_about).next<About>().text(R.id.txt_about))
    }

    @Test
    fun feedbackIsSent() {
        val f = menu(R.id.action_feedback).next<Feedback>()
        f.type(R.id.edit_geribildirim, "Çok güzel bir program")
        f.press("Gönder")
        waitToast("Geri bildiriminiz gönderildi")
        assertTrue(f.isFinishing)
        // Exactly one feedback row holds the typed text.
        assertEquals("Çok güzel bir program", api.rows("feedback").single().getString("mesaj"))
    }
}
