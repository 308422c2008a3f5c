// Part of the forum API stand-in (see ForumApi.kt): the hosting calls (ready forums, suspended
// forum, backups, ads, renames, FTP). The real ones command the hosting machines; these only check
// what they are given and change the stand-in's own state, so later calls see the change.
package forumapi

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

fun ForumApi.forum(fname: String) = rows("forums").find { it.getString("fname") == fname }

fun ForumApi.free(fname: String) { if (forum(fname) != null) throw Refused("Bu forum adı alınmış") }

/** The forum named by [key] when fusername/fpassword are its admin's. */
fun ForumApi.admin(c: Call, key: String): JSONObject {
    c.user
    return forum(c.str(key))?.takeIf { it.getString("admin") == c.str("fusername") && it.getString("adminpass") == c.str("fpassword") }
        ?: throw Refused("Forum adı, yönetici adı veya şifresi yanlış")
}

fun ForumApi.hostingApis() {
    on("/get_satiliklar") { c ->
        JSONObject().put("satiliklar", table("satiliklar")).put("user", JSONObject().put("email", c.user.getString("email")))
    }
    on("/copy_forum") { c ->
        val u = c.user
        val ready = rows("satiliklar").find { it.getString("fname") == c.str("old").substringBefore(" - ") }
            ?: throw Refused("Hazır forum bulunamadı")
        val new = c.str("new")
        free(new)
        val fiyat = ready.getInt("fiyat")
        if (u.getInt("newpoints") < fiyat) throw Refused("Yeterli puanınız (SP) yok")
        u.put("newpoints", u.getInt("newpoints") - fiyat)
        add("forums", JSONObject().put("fname", new).put("admin", u.getString("username"))
            .put("adminpass", u.getString("password")).put("email", c.str("email")).put("suspended", false))
        add("users", JSONObject(u.toString()).put("uid", nextId("users", "uid")).put("fname", new).put("email", c.str("email")))
        val subs = ready.getJSONArray("subforums")
        for (i in 0 until subs.length())
            add("subforums", JSONObject().put("fid", nextId("subforums", "fid")).put("fname", new).put("name", subs.getString(i)))
        true
    }
    on("/askidaki_forum_duzelt") { c ->
        val f = forum(c.str("ffname"))?.takeIf { it.getString("email") == c.user.getString("email") }
            ?: throw Refused("Size ait böyle bir forum yok")
        f.put("suspended", false)
        true
    }
    on("/get_yedek_dosyalari") { c -> JSONArray(rows("yedekler").filter { it.getString("fname") == c.fname }.map { it.getString("tarih") }) }
    on("/forum_yedekten_yukle") { c ->
        val f = admin(c, "ffname").getString("fname")
        val yedek = rows("yedekler").find { it.getString("fname") == f && it.getString("tarih") == c.str("tarih") }
            ?: throw Refused("Bu tarihte yedek yok")
        val eski = yedek.getJSONArray("posts").let { p -> (0 until p.length()).map { JSONObject(p.getJSONObject(it).toString()).put("fname", f) } }
        data.put("posts", JSONArray(rows("posts").filter { it.getString("fname") != f } + eski))
        true
    }
    on("/reklam_ekle") { c ->
        val u = c.user
        if (c.int("kacgun") < 1 || c.str("reklam").isBlank()) throw Refused("Gün sayısı ve reklam metni gerekli")
        add("reklamlar", JSONObject().put("fname", c.fname).put("username", u.getString("username")).put("reklam", c.str("reklam"))
            .put("link", c.str("link")).put("bitis", LocalDate.now().plusDays(c.int("kacgun").toLong()).toString()))
        true
    }
    on("/rename") { c ->
        val old = admin(c, "old").getString("fname")
        free(c.str("new"))
        for (t in data.keys()) if (data.get(t) is JSONArray) rows(t).filter { it.optString("fname") == old }.forEach { it.put("fname", c.str("new")) }
        true
    }
    on("/rename_nick") { c ->
        val u = c.user
        val new = c.str("newusername")
        if (user(c.fname, new) != null) throw Refused("Bu kullanıcı adı alınmış")
        posts(c.fname).filter { it.getInt("uid") == u.getInt("uid") }.forEach { it.put("username", new) }
        u.put("username", new)
        true
    }
    on("/ftp_ekle") { c ->
        val fname = c.fname
        if (rows("ftp").any { it.getString("fusername") == c.str("fusername") }) throw Refused("Bu FTP kullanıcı adı alınmış")
        add("ftp", JSONObject().put("fname", fname).put("fusername", c.str("fusername")).put("fpassword", c.str("fpassword")))
        true
    }
}
