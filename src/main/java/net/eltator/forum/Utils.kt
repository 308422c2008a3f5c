/*
 * Bundles the app's shared helpers around three stores: a private SharedPreferences file for
 * settings, sessions and favorite slot names, a local database reached through MyDbManager for the
 * favorites and channels tables, and JSON POST calls made with Fuel. Building a Utils runs dbinit,
 * so the tables are created once per install before any query runs. Every API call goes through
 * call_post_api2, which merges device and session fields with the caller's map and hands the JSON
 * to call_post_api. call_post_api returns an empty object on any failure. Favorites are rows whose
 * favname is "fav-N", and slot N's display name lives in the setting "Favori-N".
 * favorileri_sistemden_yukle and favorileri_sisteme_kaydet copy those rows from and to the server.
 */
package net.eltator.forum

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.view.Menu
import android.widget.ImageView
import android.widget.Toast

import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpPost
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONObject

import kotlin.concurrent.thread

class Utils {
    var ctx: Context
    var db: MyDbManager
    var pref: SharedPreferences? = null
    /**
     * A JVM system property overrides the default host, and API paths are appended as they are, so
     * callers pass paths that start with "/".
     */
    var base_url = System.getProperty("forum.base_url") ?: "https://api.10tl.net"

    constructor(ctx: Context) {
        this.ctx = ctx
        this.db = MyDbManager(this.ctx)
        // Every setting here is stored as a string, so get_setting2 can treat a missing key and an
        // empty value alike as "".
        this.pref = ctx.getSharedPreferences("net.eltator.forum.shared.pref", Context.MODE_PRIVATE)
        // This must come after pref is assigned, because dbinit reads its flag from the
        // preferences.
        dbinit()
    }

    fun dbinit() {
        // A missing key reads as "", so create_table runs only while the flag is unset.
        if (get_setting2("dbinit") == "")
        {
            this.db.create_table()
            // The flag is written only after create_table returns; if creation throws, the flag
            // stays unset and the next construction tries again.
            add_update_setting("dbinit", "ok")
        }
    }

    fun load_image(url: String, im: ImageView) {
        // One Picasso instance is built on the first call and shared by all later ones, and its
        // listener only logs load failures.
        val picasso1: Picasso = picasso ?: Picasso.Builder(ctx)
            .listener(Picasso.Listener { _: Picasso, _: Uri?, exception: Exception ->
                exception.printStackTrace()
            }).build().also { picasso = it }
        picasso1.load(url).fit().into(im)
    }

    companion object {
        /**
         * The companion holds this, so every Utils instance and every load_image call reuses the
         * one Picasso built first.
         */
        var picasso: Picasso? = null
    }

    val version: String = "1.4"
    /**
     * Fire-and-forget: the POST runs on a new thread and its JSON result is dropped.
     */
    fun call_post_api3(url: String, map1: Map<String, Any> = emptyMap()){
        thread {
            call_post_api2(url, map1)
        }
    }
    fun call_post_api2(url: String, map1: Map<out String?, Any?> = emptyMap()): JSONObject {
        // These are the base fields. putAll below lets the caller's map override any of them;
        // passing "version" to "2", for example, sends "2" instead of "1.4".
        var sp = mutableMapOf<String?, Any?>(
            "serial" to get_serial(),
            "fname" to get_setting2("fname"),
            "session" to get_session(),
            "username" to get_setting2("username"),
            "lat" to get_setting2("lat"),
            "lng" to get_setting2("lng"),
            "version" to version,
            "phone" to get_setting2("phone"),
            "build" to "7.12.2020"
        )
        sp.putAll(map1)
        val jsonData = JSONObject( sp.toMap())
        return call_post_api(url, jsonData)
    }

    fun do_thank(tid: Int, pid: Int) {
        thread {
            try {
                val pst = mapOf<String, Int>(
                    "tid" to tid,
                    "pid" to pid
                )
                // The result is not used. A missing or non-object "ret", which includes the empty
                // object returned after a failed call, throws a JSONException, and the empty catch
                // swallows it.
                val ret = call_post_api2(
                    "/do_thank",
                    pst
                ).getJSONObject("ret")
            } catch (e: Exception) {

            }
        }
    }

    fun call_post_api(url: String, json: JSONObject): JSONObject {
        try {
            // These headers are set on the process-wide FuelManager instance, so they apply to
            // every Fuel request made after this line, not just this one.
            FuelManager.instance.baseHeaders = mapOf("Authorization" to "sample_token1234", "Content-Type" to "application/json")
            println("Post url:" + url)
            // the session token is left out of the log
            println("Post Json:" + JSONObject(json.toString()).apply { remove("session") }.toString())
            // responseJson blocks until the reply arrives. result.get() throws on a request error,
            // and obj() throws when the body is not a JSON object; both end in the catch below.
            var (request, response, result) = (base_url + url).httpPost().body(json.toString()).responseJson()
            var ret = result.get().obj()
            return ret
        } catch (ex: Exception) {
            println("call_post_api: bir hata olustu:" + ex.toString())
            // Callers get an empty object, so their opt* lookups return null and their get*
            // lookups throw.
            return JSONObject()
        }
    }

    fun get_serial(): String {
        return android.os.Build.SERIAL.toString()
    }

    fun get_session(): String {
        // Sessions are keyed per fname: with fname "x", the session is read from "x_session".
        var fn = get_setting2("fname")
        return get_setting2(fn + "_session")
    }

    fun is_loged_in(): Boolean {
        // Logged in means the current fname has a non-empty stored session.
        return (get_session() != "")
    }

    fun logout() {
        // The "<fname>_session" key is left in place, so setting the same fname again brings back
        // the old session.
        add_update_setting("fname", "")
        add_update_setting("username", "")
    }

    fun save_session(ses: String) {
        var fn = get_setting2("fname")
        // fname must be set first. With an empty fname, the session is saved under the key
        // "_session".
        add_update_setting(fn + "_session", ses)
    }

    fun get_setting2(name: String): String {
        var r = pref?.getString(name, "")
        if (r == null) {
            r = ""
        }
        return r
    }

    fun add_update_setting(name: String, value: String) {
        // apply writes to disk in the background, but the next get_setting2 already sees the new
        // value in memory.
        pref?.edit()?.putString(name, value)?.apply()
    }

    fun get_battery():String {
        return ""
    }

    fun update_menu(menu: Menu) {
        println("------> Utils: update_menu 1")
        var fav1 = get_setting2("Favori-1")
        var fav2 = get_setting2("Favori-2")
        var fav3 = get_setting2("Favori-3")
        var fav4 = get_setting2("Favori-4")
        var fav5 = get_setting2("Favori-5")
        // Only slots that have a stored name get retitled. Empty slots keep their current titles,
        // and the ?. skips menus that lack an item.
        if (fav1 != "") {
            menu.findItem(R.id.favori1)?.title = "Fav-1: " + fav1
            menu.findItem(R.id.popup_fav1)?.title = "Fav-1: " + fav1
        }
        if (fav2 != "") {
            menu.findItem(R.id.favori2)?.title = "Fav-2: " + fav2
            menu.findItem(R.id.popup_fav2)?.title = "Fav-2: " + fav2
        }
        if (fav3 != "") {
            menu.findItem(R.id.favori3)?.title = "Fav-3: " + fav3
            menu.findItem(R.id.popup_fav3)?.title = "Fav-3: " + fav3
        }
        if (fav4 != "") {
            menu.findItem(R.id.favori4)?.title = "Fav-4: " + fav4
            menu.findItem(R.id.popup_fav4)?.title = "Fav-4: " + fav4
        }
        if (fav5 != "") {
            menu.findItem(R.id.favori5)?.title = "Fav-5: " + fav5
            menu.findItem(R.id.popup_fav5)?.title = "Fav-5: " + fav5
        }
    }
    fun get_fav_count2(url: String, favno: Int): Int {
        // Favorite rows store their slot as "fav-N", so favno 2 matches favname 'fav-2'.
        var q: String = "select id from favorites where url='" + escape(url) + "' and favname='fav-" + favno + "'"
        // This assumes db.query returns a cursor. use closes it after the row count is read.
        var cursor:Cursor = db.query(q)!!
        return cursor.use { it.count }
    }

    fun get_fav_count(url: String): Int {
        var q: String = "select id from favorites where url='" + escape(url) + "'"
        var cursor:Cursor = db.query(q)!!
        return cursor.use { it.count }
    }

    fun favorileri_sistemden_yukle() {
        // A fresh Utils runs the request synchronously. Its constructor calls dbinit again, which
        // does nothing once the flag is set.
        var ret1 = Utils(ctx).call_post_api2( "/load_favorites");
        // Without an array under "ret" (the string "null", a null, or none when the request
        // failed) the local favorites are kept.
        if (ret1.optJSONArray("ret") == null) {
            return
        }
        // The local rows are deleted only after a valid array has arrived. An empty array
        // therefore clears every favorite, because the loop below does not run.
        var q = "delete from favorites"
        db.executequery(q)
        var ret: JSONArray = ret1.getJSONArray("ret");
        for (i in 0..ret.length() - 1) {
            var j: JSONObject = ret.getJSONObject(i);
            // getString throws when a field is missing. The exception reaches the caller after the
            // table has already been cleared and the earlier items inserted.
            add_to_favorites2(j.getString("canal_name"), j.getString("canal_url"), j.getString("canal_logo_url"), j.getString("favno"));
            add_update_setting("Favori-" + j.getString("favno"), j.getString("favname"));
        }
    }

    fun favorileri_sisteme_kaydet() {
        println("favorileri_sisteme_kaydet")
        var cursor: Cursor? = null
        try {
            var q = "select * from favorites";
            cursor = db.query(q);
            if (cursor == null) {
                return;
            }
            if (cursor.count == 0) {
                return;
            }
            cursor.moveToFirst();
            do {
                var tmp = cursor.getString(cursor.getColumnIndex("favname"));
                // favname "fav-3" splits into ["fav", "3"], so favno is "3" and the slot name is
                // read from "Favori-3".
                var pw = tmp.split("-");
                var favno = pw[1];
                var favname = get_setting2("Favori-" + favno);
                val pst = mapOf<String, Any>(
                    "favno" to favno,
                    "favname" to favname,
                    "canal_name" to cursor.getString(cursor.getColumnIndex("name")),
                    "canal_url" to cursor.getString(cursor.getColumnIndex("url")),
                    "canal_logo_url" to cursor.getString(cursor.getColumnIndex("icon"))
                )
                // One blocking POST per row, with the result ignored. A failed request returns an
                // empty object rather than throwing, so the loop goes on.
                Utils(ctx).call_post_api2( "/insert_favorites", pst);
            } while (cursor.moveToNext());
        } catch (e:Exception){
            println("Error getting favlist: " + e)
        } finally {
            cursor?.close()
        }
    }

    fun get_favorites(favname:String=""): ArrayList<TVM3UItem> {
        println("get_favorites: " + favname)
        var ret = arrayListOf<TVM3UItem>()
        var cursor:Cursor? = null
        try {
            var q:String = "select * from favorites"
            // With no favname, rows from every slot are returned, so a URL saved in two slots
            // appears twice.
            if (favname != "") {
                q += " where favname='" + escape(favname) + "'"
            }
            cursor = db.query(q)
            // These early returns still pass through finally, which closes the cursor.
            if (cursor == null)
                return ret
            if (cursor.count == 0)
                return ret
            cursor.moveToFirst()
            var ch: TVM3UItem
            do {
                ch = TVM3UItem()
                ch.itemIcon = cursor.getString(cursor.getColumnIndex("icon"))
                ch.itemName = cursor.getString(cursor.getColumnIndex("name"))
                ch.itemUrl = cursor.getString(cursor.getColumnIndex("url"))
                ret.add(ch)
            } while (cursor.moveToNext())
        } catch (e:Exception){
            // On an error, the items read so far are still returned.
            println("Error getting favlist: "+e)
        } finally {
            cursor?.close()
        }
        return ret
    }

    fun get_channel_list(): ArrayList<TVM3UItem>{
        println("get_channel_list")
        var ret = arrayListOf<TVM3UItem>()
        var cursor:Cursor? = null
        try {
            var q:String = "select * from channels"
            cursor = db.query(q)
            if (cursor == null)
                return ret
            if (cursor.count == 0)
                return ret
            cursor.moveToFirst()
            var ch: TVM3UItem
            do {
                ch = TVM3UItem()
                ch.itemName = cursor.getString(cursor.getColumnIndex("name"))
                ch.itemUrl = cursor.getString(cursor.getColumnIndex("url"))
                ch.itemIcon = cursor.getString(cursor.getColumnIndex("icon"))
                ch.group = cursor.getString(cursor.getColumnIndex("group"))
                ch.language = cursor.getString(cursor.getColumnIndex("language"))
                ch.country = cursor.getString(cursor.getColumnIndex("country"))
                ret.add(ch)
            } while (cursor.moveToNext())
        } catch (e:Exception){
            println("Error getting channel_list: "+e)
        } finally {
            cursor?.close()
        }
        return ret
    }

    fun del_favorite_all(ch: TVM3UItem) {
        println("del_favorite_all:" )
        var url=ch.itemUrl!!.split(" ")[0]// remove param info
        Toast.makeText(ctx, "Deleting from all favorites: " + ch.itemName, Toast.LENGTH_LONG).show()
        var q = "delete from favorites where url='" + escape(url) + "'"
        db.executequery(q)
    }

    fun del_favorite(ch: TVM3UItem, favname:String) {
        println("del_favorite:" )
        var url=ch.itemUrl!!.split(" ")[0]// remove param info
        Toast.makeText(ctx, "Deleting channel: "+ch.itemName+"  from favorites: "+favname+" ", Toast.LENGTH_LONG).show()
        var q = "delete from favorites where url='" + escape(url) + "' and favname='" + escape(favname)+ "'"
        db.executequery(q)
    }
    /**
     * Returns true when the channel was added to slot favno and false when it was removed from it.
     */
    fun toggle_favorites(ch: TVM3UItem, favno: Int): Boolean {
        var url=ch.itemUrl!!.split(" ")[0]// remove param info
        var c = get_fav_count2(url, favno)
        if (c > 0) {
            var favname="fav-"+favno
            del_favorite(ch,favname);
            return false
        } else {
            add_to_favorites(ch, favno)
            return true
        }
    }

    fun add_items_to_channels_list(items: ArrayList<TVM3UItem>) {
        // The channels table is cleared and then refilled, so it ends up holding exactly these
        // items, in insert order.
        empty_channels_list()
        for (item in items) {
            add_to_channels_list(item)
        }
    }

    fun add_to_channels_list(ch: TVM3UItem) {
        // group is backquoted because it is an SQL keyword. escape returns null for a null field,
        // and string concatenation then stores the text 'null'.
        var q = "insert into channels (name, url, icon, `group`, language, country) values ('" + escape(ch.itemName) + "', '" + escape(ch.itemUrl) + "', '" + escape(ch.itemIcon) + "', '"+escape(ch.group)+"', '"+escape(ch.language)+"', '"+escape(ch.country)+"')"
        db.executequery(q)
    }

    fun empty_channels_list() {
        var q = "delete from channels"
        db.executequery(q)
    }

    fun escape(content: String?): String? {
        if (content != null) {
            // Doubling a single quote keeps it inside an SQL string literal, so "it's" becomes
            // 'it''s'.
            return content.replace("'", "''")
        }
        return null
    }

    fun add_to_favorites2(name: String?, url: String?, logo_url: String?, favno: String?) {
        // This does not check for duplicates. add_to_favorites does that check before calling
        // here, but favorileri_sistemden_yukle inserts directly.
        var q = "insert into favorites (name, url, icon, favname) values ('" + escape(name) + "', '" + escape(url) + "', '" + escape(logo_url) + "', 'fav-" + escape(favno) + "')"
        println("add_to_favorites: (" + name + ")  "+ q)
        db.executequery(q)
    }

    fun add_to_favorites(ch: TVM3UItem, favno: Int) {
        try {
            // The trimmed URL is what gets stored and counted, while the name and icon are taken
            // from the item unchanged.
            var url = ch.itemUrl!!.split(" ")[0]// remove param info
            var c = get_fav_count2(url, favno)
            if (c > 0) {
                Toast.makeText(ctx, "Already in favorites: " + ch.itemName, Toast.LENGTH_LONG).show()
                return
            }
            Toast.makeText(ctx, "Adding channel: ("+ch.itemName+") to (Favorites-"+favno+")" , Toast.LENGTH_LONG).show()
            add_to_favorites2(ch.itemName, url, ch.itemIcon, favno.toString())
        } catch (e:Exception) {
            println("Hata add_to_favorites: "+e)
        }
    }
}
