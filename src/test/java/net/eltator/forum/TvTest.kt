/*
 * Tests the TV screens reached from the feed's TV menu item: TVMain's channel list with its loads,
 * search, favorites and jump menus, and the TVPlayerExo player. tvAc logs in unless told not to,
 * grants storage permissions and builds TVMain from the intent the feed starts; siteden then
 * answers the empty-list question so six channels load from the test API. Row helpers wait for
 * RecyclerView holders, uzunBas finds the long-tap popup's ListView among the window roots, and
 * girdi answers the latest input dialog. Channel and favorite state is read back through Utils and
 * the API's favorites table.
 */
package net.eltator.forum

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.devbrackets.android.exomedia.ui.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class TvTest : ApiTest() {
    /** The main menu's TV item, with the storage grants given, opens TVMain. */
    fun tvAc(girisli: Boolean = true): TVMain {
        if (girisli) login()
        // Granting both storage permissions first lets the TV item start TVMain without asking,
        // unlike the case in izinVerilinceTvAcilir.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val a = Robolectric.buildActivity(AllForumsThreads::class.java).setup().get()
        shadowOf(a).clickMenuItem(R.id.action_tv)
        return Robolectric.buildActivity(TVMain::class.java, shadowOf(a).nextStartedActivity).setup().get()
    }

    /** Answers "Evet" to the empty list's question. */
    fun siteden(): TVMain = tvAc().also { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); waitToast("Kanallar yüklendi: 6") }

    /** The action bar's menu, as the activity made and prepared it. */
    fun TVMain.menu() = findViewById<Toolbar>(R.id.action_bar)!!.menu

    fun TVMain.liste() = findViewById<RecyclerView>(R.id.playlist_recycler)
    fun TVMain.satir(i: Int): TVPlaylistAdapter.ViewHolder {
        // RecyclerView gives holders only for bound rows, so this waits for row i to be bound.
        waitFor { liste().findViewHolderForAdapterPosition(i) != null }
        return liste().findViewHolderForAdapterPosition(i) as TVPlaylistAdapter.ViewHolder
    }
    /**
     * Names of every row in adapter order, each read through satir.
     */
    fun TVMain.adlar() = (0 until mAdapterTV!!.itemCount).map { satir(it).adi.text.toString() }

    /** Long taps row i and picks item k of its popup menu; returns the popup's titles. */
    fun TVMain.uzunBas(i: Int, k: Int? = null): List<String> {
        satir(i).itemView.performLongClick()
        val g = WindowManagerGlobal.getInstance()
        // Takes the newest window root whose name starts with PopupWindow and finds the first
        // ListView in it.
        val l = liste(g.getRootView(g.viewRootNames.last { it.startsWith("PopupWindow") }))!!
        // The popup's adapter items are MenuItems, so their titles are the choices.
        val basliklar = (0 until l.adapter.count).map { (l.adapter.getItem(it) as MenuItem).title.toString() }
        if (k != null) l.performItemClick(null, k, 0)
        waitFor { true } // idles once
        return basliklar
    }

    /**
     * Depth-first search for the first ListView under v, or null if there is none.
     */
    fun liste(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { liste(g.getChildAt(it)) } }

    /**
     * Types metin into the latest MaterialDialog's input and presses its positive button.
     */
    fun girdi(metin: String) = (ShadowDialog.getLatestDialog() as MaterialDialog).run {
        getInputField().setText(metin)
        getActionButton(WhichButton.POSITIVE).performClick()
    }

    @Test
    fun izinVerilinceTvAcilir() {
        login()
        val a = Robolectric.buildActivity(AllForumsThreads::class.java).setup().get()
        shadowOf(a).clickMenuItem(R.id.action_tv)
        val izinler = ShadowDialog.getShownDialogs().map { shadowOf(it as AlertDialog).title.toString() }
        // Without grants, two Missing Permission dialogs appear and no activity starts.
        assertEquals(listOf("Missing Permission", "Missing Permission"), izinler)
        assertEquals(null, shadowOf(a).nextStartedActivity)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(a).lastRequestedPermission != null }
        val istek = shadowOf(a).lastRequestedPermission
        // Confirming the latest dialog requests only WRITE_EXTERNAL_STORAGE.
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), istek.requestedPermissions.toList())
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // IntArray(1) holds PERMISSION_GRANTED, which is 0, so the result reports the request
        // granted and TVMain starts.
        a.onRequestPermissionsResult(istek.requestCode, istek.requestedPermissions, IntArray(1))
        assertEquals(TVMain::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun kanalListesiSitedenYuklenir() {
        fun picassolar() = Thread.getAllStackTraces().keys.count { it.name == "Picasso-Dispatcher" }
        val once = picassolar()
        val tv = siteden()
        // The site load stores six channels, with Haber TR shown first.
        assertEquals(6, Utils(app).get_channel_list().size)
        assertEquals("Haber TR", tv.adlar()[0])
        // the rows' logos share one Picasso (the feed's avatars may start the other)
        assertTrue(picassolar() - once <= 2)
        // The working-channels load keeps 4 and drops Spor TR.
        shadowOf(tv).clickMenuItem(R.id.siteden_yukle_api_calisan)
        waitToast("Kanallar yüklendi: 4")
        assertFalse("Spor TR" in tv.adlar())
        shadowOf(tv).clickMenuItem(R.id.siteden_yukle_api_ulke)
        // The country load for usa keeps only the two USA channels.
        girdi("usa")
        waitToast("Kanallar yüklendi: 2")
        assertEquals(listOf("News USA", "Music USA"), Utils(app).get_channel_list().map { it.itemName })
        shadowOf(tv).clickMenuItem(R.id.siteden_yukle_api)
        waitToast("Kanallar yüklendi: 6")
        val dialoglar = ShadowDialog.getShownDialogs().size
        val yeni = tvAc()
        assertEquals(6, yeni.mAdapterTV!!.itemCount)
        // Reopening with a stored list shows all 6 at once and opens no new dialog.
        assertEquals(dialoglar, ShadowDialog.getShownDialogs().size)
        shadowOf(yeni).clickMenuItem(R.id.kanal_listesini_sil)
        // Deleting the list empties both storage and adapter and brings back the empty-list
        // question.
        assertEquals(0, Utils(app).get_channel_list().size)
        assertEquals(0, yeni.mAdapterTV!!.itemCount)
        assertEquals("Kanal Listeniz Boş. Listeyi İnternetten yüklemek ister misiniz? (Bu 30sn civarı sürebilir)",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun satirlarAramaVeSonKanal() {
        val tv = siteden()
        // Row URLs stay hidden until url_toggle is used.
        assertEquals(View.GONE, tv.satir(0).url.visibility)
        shadowOf(tv).clickMenuItem(R.id.url_toggle)
        waitFor { tv.satir(0).url.visibility == View.VISIBLE }
        assertEquals("http://tv1.example/haber.mp4", tv.satir(0).url.text.toString())
        val ara = tv.menu().findItem(R.id.app_bar_search).actionView as SearchView
        ara.setQuery("usa", false)
        // Query usa filters to 2 rows; clearing it restores all 6.
        waitFor { tv.mAdapterTV!!.itemCount == 2 }
        assertEquals(listOf("News USA", "Music USA"), tv.adlar())
        ara.setQuery("", false)
        waitFor { tv.mAdapterTV!!.itemCount == 6 }
        // Tapping row 3 starts TVPlayerExo with that row's link in the Url extra.
        tv.satir(3).itemView.performClick()
        val i = shadowOf(tv).nextStartedActivity
        assertEquals(TVPlayerExo::class.java.name, i.component!!.className)
        assertEquals("http://tv3.example/news.mp4", i.getStringExtra("Url"))
        val lm = tv.liste().layoutManager as LinearLayoutManager
        // Shrinks the list to 70 high at full width (-1 is MATCH_PARENT), so a jump to row 3 shows
        // as a change of the first visible row.
        tv.liste().layoutParams = LinearLayout.LayoutParams(-1, 70)
        // Both the last-channel and the last-position menu bring the tapped row 3 to the top, each
        // starting from position 0.
        for (menu in listOf(R.id.son_kanala_git, R.id.son_pozisyona_git)) {
            tv.liste().scrollToPosition(0)
            waitFor { lm.findFirstVisibleItemPosition() == 0 }
            shadowOf(tv).clickMenuItem(menu)
            waitFor { lm.findFirstVisibleItemPosition() == 3 }
        }
    }

    @Test
    fun favoriListesindeSonKanalVeSonPozisyon() {
        Utils(app).add_to_favorites2("Haber TR", "http://tv1.example/haber.mp4", "", "1")
        Utils(app).add_update_setting("sonfav", "fav-1")
        val tv = tvAc()
        // With sonfav set to fav-1, TVMain opens on that one-channel favorite list, and both jump
        // menus keep it at position 0.
        assertEquals(listOf("Haber TR"), tv.adlar())
        shadowOf(tv).clickMenuItem(R.id.son_kanala_git)
        shadowOf(tv).clickMenuItem(R.id.son_pozisyona_git)
        assertEquals(0, (tv.liste().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun aramaKapanincaDosyadakiKanallarGelir() {
        val tv = siteden()
        // Writes a one-channel M3U playlist at the path TVUtils reads.
        TVUtils.instance!!.filepath.apply { parentFile!!.mkdirs() }.writeText("#EXTM3U\n#EXTINF:-1,Dosya TV\nhttp://tv9.example/dosya.mp4\n")
        var guncelleyen: Thread? = null
        // Records the thread that notifies the adapter of a change.
        tv.mAdapterTV!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { guncelleyen = Thread.currentThread() }
        })
        val ara = tv.menu().findItem(R.id.app_bar_search).actionView as SearchView
        // SearchView keeps its close listener in a private field, so reflection calls it the way
        // closing the search would.
        val f = SearchView::class.java.getDeclaredField("mOnCloseListener").apply { isAccessible = true }
        (f.get(ara) as SearchView.OnCloseListener).onClose()
        // closing returns before the file is read, and the list changes on the UI thread
        assertEquals(6, tv.mAdapterTV!!.itemCount)
        waitFor { tv.mAdapterTV!!.itemCount == 1 }
        // The change arrived on the test's thread, which is Robolectric's main thread.
        assertEquals(Thread.currentThread(), guncelleyen)
        assertEquals(listOf("Dosya TV"), tv.adlar())
        TVUtils.instance!!.filepath.delete()
    }

    @Test
    fun oynaticiKanaliAcar() {
        val tv = siteden()
        tv.satir(0).itemView.performClick()
        val p = Robolectric.buildActivity(TVPlayerExo::class.java, shadowOf(tv).nextStartedActivity).setup().get()
        val v = p.findViewById<VideoView>(R.id.video_view)
        assertEquals("http://tv1.example/haber.mp4", v.mediaItem!!.uri.toString())
        assertFalse(v.isPlaying)
        p.onPrepared()
        assertTrue(v.isPlaying)
    }

    @Test
    fun favorilerKaydedilipYuklenir() {
        val tv = siteden()
        // As the asserts show, popup item 0 toggles the row in fav-1, item 1 adds it to fav-2 and
        // item 5 takes it out of its favorites: after 0, 1, 0 fav-1 is empty and fav-2 holds Haber
        // TR.
        tv.uzunBas(0, 0)
        tv.uzunBas(0, 1)
        assertEquals(View.VISIBLE, tv.satir(0).fav.visibility)
        tv.uzunBas(0, 0)
        assertEquals(0, Utils(app).get_favorites("fav-1").size)
        assertEquals(listOf("Haber TR"), Utils(app).get_favorites("fav-2").map { it.itemName })
        tv.uzunBas(0, 5)
        assertEquals(View.GONE, tv.satir(0).fav.visibility)
        tv.uzunBas(0, 0)
        tv.uzunBas(3, 1)
        // fav-2 now holds only row 3, News USA.
        shadowOf(tv).clickMenuItem(R.id.favori2)
        assertEquals(listOf("News USA"), tv.adlar())
        shadowOf(tv).clickMenuItem(R.id.all)
        assertEquals(6, tv.mAdapterTV!!.itemCount)
        shadowOf(tv).clickMenuItem(R.id.favorilerin_ismini_degistir)
        // Item 0 of the rename selector is Fav-1; its new name appears in the popup's first title
        // and in a fresh TVMain's menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        girdi("Haberler")
        assertEquals("Fav-1: Haberler", tv.uzunBas(0)[0])
        assertEquals("Fav-1: Haberler", tvAc().menu().findItem(R.id.favori1).title)
        shadowOf(tv).clickMenuItem(R.id.favorileri_kaydet)
        waitToast("Kanallar kaydedildi")
        // Saving sends each favorite with its number and list name, which is blank for the unnamed
        // fav-2.
        val sunucu = api.rows("favorites").map { it.getString("canal_name") + "/" + it.getString("favno") + "/" + it.getString("favname") }
        assertEquals(listOf("Haber TR/1/Haberler", "News USA/2/"), sunucu)
        // Row 2 is added after the save, and loading from the server replaces the local favorites
        // with the two saved ones.
        tv.uzunBas(2, 2)
        shadowOf(tv).clickMenuItem(R.id.favorileri_yukle)
        waitToast("Favoriler yüklendi")
        assertEquals(listOf("Haber TR", "News USA"), Utils(app).get_favorites().map { it.itemName })
    }

    @Test
    fun girisYoksaKanalVeFavoriAlinmaz() {
        val tv = tvAc(girisli = false)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Without login the site load is refused and no channel is stored.
        waitToast("Kanallar yüklenemedi, bir foruma login olunuz.")
        assertEquals(0, Utils(app).get_channel_list().size)
        Utils(app).add_to_favorites2("Haber TR", "http://tv1.example/haber.mp4", "", "1")
        shadowOf(tv).clickMenuItem(R.id.favorileri_kaydet)
        waitToast("Kanallar kaydedildi")
        // Saving favorites still toasts success, yet the API stores none.
        assertEquals(0, api.rows("favorites").size)
        shadowOf(tv).clickMenuItem(R.id.favorileri_yukle)
        waitToast("Favoriler yüklendi")
        assertEquals(listOf("Haber TR"), Utils(app).get_favorites().map { it.itemName })
        // nor with the server unreachable
        api.stop()
        // With the API stopped, the channel load gives the same refusal and the favorites load a
        // longer message, and the local list is unchanged.
        newToast("Kanallar yüklenemedi, bir foruma login olunuz.") { shadowOf(tv).clickMenuItem(R.id.siteden_yukle_api) }
        newToast("Favoriler yüklendi. Buraya yeniden girince aktif olacak.") { shadowOf(tv).clickMenuItem(R.id.favorileri_yukle) }
        assertEquals(listOf("Haber TR"), Utils(app).get_favorites().map { it.itemName })
    }
}
