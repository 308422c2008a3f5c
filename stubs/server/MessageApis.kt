// Part of the forum API stand-in (see ForumApi.kt): private messages, points, the shop, forum
// search and feedback.
package forumapi

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

private fun now() = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

private fun ForumApi.drop(name: String, row: JSONObject) = table(name).let { t -> t.remove((0 until t.length()).first { t.get(it) === row }) }

private fun ForumApi.byUid(fname: String, uid: Int) = rows("users").find { it.getString("fname") == fname && it.getInt("uid") == uid }
private fun ForumApi.username(fname: String, uid: Int) = byUid(fname, uid)?.getString("username") ?: ""

/** Moves newpoints; refuses when the payer has too few. */
private fun pay(from: JSONObject, to: JSONObject?, amount: Int) {
    if (from.getInt("newpoints") < amount) throw Refused("Yeterli puanınız yok")
    from.put("newpoints", from.getInt("newpoints") - amount)
    to?.put("newpoints", to.getInt("newpoints") + amount)
}

fun ForumApi.messageApis() {
    fun Call.pm() = rows("pms").find { it.getInt("pmid") == int("pmid") && it.getString("fname") == fname && it.getInt("toid") == user.getInt("uid") }
        ?: throw Refused("Özel mesaj bulunamadı")
    fun Call.item() = rows("shop_items").find { it.getInt("iid") == int("id") && it.getString("fname") == fname }
        ?: throw Refused("Ürün bulunamadı")
    fun Call.ownItem() = item().takeIf { it.getInt("owner_uid") == user.getInt("uid") } ?: throw Refused("Bu ürün size ait değil")

    on("/forum_get_privatemessages") { c ->
        val inbox = rows("pms").filter { it.getString("fname") == c.fname && it.getInt("toid") == c.user.getInt("uid") }
        JSONArray(inbox.sortedWith(compareBy({ it.getString("tarihzaman") }, { it.getInt("pmid") })).reversed().map { p ->
            JSONObject().put("fromusername", username(c.fname, p.getInt("fromid"))).apply {
                for (k in listOf("pmid", "fromid", "subject", "readtime", "tarihzaman")) put(k, p.get(k))
            }
        })
    }
    on("/forum_get_privatemessage") { c ->
        val p = c.pm()
        if (p.getLong("readtime") == 0L) p.put("readtime", System.currentTimeMillis() / 1000)
        JSONObject().put("fromusername", username(c.fname, p.getInt("fromid"))).apply {
            for (k in listOf("message", "subject", "fromid")) put(k, p.get(k))
        }
    }
    on("/forum_sil_privatemessage") { c -> drop("pms", c.pm()); true }
    on("/forum_send_privatemessage") { c ->
        val to = user(c.fname, c.str("kime")) ?: throw Refused("Kullanıcı bulunamadı: " + c.str("kime"))
        add("pms", JSONObject().put("pmid", nextId("pms", "pmid")).put("fname", c.fname).put("toid", to.getInt("uid"))
            .put("fromid", c.user.getInt("uid")).put("subject", c.str("konu")).put("message", c.str("mesaj"))
            .put("readtime", 0).put("tarihzaman", now()))
        true
    }
    on("/newpoints_donate2") { c ->
        val to = user(c.fname, c.str("touser")) ?: throw Refused("Kullanıcı bulunamadı: " + c.str("touser"))
        if (c.int("miktar") <= 0) throw Refused("Miktar sıfırdan büyük olmalı")
        pay(c.user, to, c.int("miktar"))
        true
    }
    on("/get_shop_items") { c ->
        JSONArray(rows("shop_items").filter { it.getString("fname") == c.fname }.map { i ->
            JSONObject().put("owner", username(c.fname, i.getInt("owner_uid"))).apply {
                for (k in listOf("iid", "name", "description", "stock", "price", "owner_uid")) put(k, i.get(k))
            }
        })
    }
    on("/buy_shop_item") { c ->
        val i = c.item()
        val n = c.int("miktar")
        if (n <= 0) throw Refused("Miktar sıfırdan büyük olmalı")
        if (n > i.getInt("stock")) throw Refused("Stokta yalnız ${i.getInt("stock")} adet var")
        pay(c.user, byUid(c.fname, i.getInt("owner_uid")), n * i.getInt("price"))
        i.put("stock", i.getInt("stock") - n)
        true
    }
    on("/duzenle_shop_item") { c ->
        val i = c.ownItem()
        if (c.str("name").isBlank() || c.int("stock") < 0 || c.int("price") < 0) throw Refused("Geçersiz ürün bilgisi")
        i.put("name", c.str("name")).put("description", c.str("description")).put("stock", c.int("stock")).put("price", c.int("price"))
        true
    }
    on("/delete_shop_item") { c -> drop("shop_items", c.ownItem()); true }
    on("/forum_get_forums") { c ->
        JSONArray(rows("forums").filter { it.getString("fname").contains(c.str("fname"), true) }.map { JSONObject().put("fname", it.get("fname")) })
    }
    on("/feedback") { c ->
        if (c.str("mesaj").isBlank()) throw Refused("Mesaj boş olamaz")
        add("feedback", JSONObject().put("fname", c.str("fname")).put("username", c.str("username")).put("mesaj", c.str("mesaj")).put("tarihzaman", now()))
        true
    }
}
