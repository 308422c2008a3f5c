// Part of the forum API stand-in (see ForumApi.kt): the TV channel list and each user's favorites.
package forumapi

import org.json.JSONArray
import org.json.JSONObject

private val kanalAlanlari = listOf("name", "url", "logo_url", "group", "language", "country")
private val favoriAlanlari = listOf("canal_name", "canal_url", "canal_logo_url", "favno", "favname")

fun ForumApi.tvApis() {
    // Needs login; optional filters: status "OK" (working channels only) and country (code, any case)
    on("/load_channels") { c ->
        c.user
        JSONArray(rows("channels")
            .filter { c.str("status") == "" || it.getString("status") == c.str("status") }
            .filter { c.str("country") == "" || it.getString("country").equals(c.str("country"), true) }
            .map { ch -> JSONObject().apply { for (k in kanalAlanlari) put(k, ch.get(k)) } })
    }
    // One favorite a call, kept per user; the same channel in the same list is stored once
    on("/insert_favorites") { c ->
        val uid = c.user.getInt("uid")
        val t = table("favorites")
        val eski = rows("favorites").indexOfFirst {
            it.getString("fname") == c.fname && it.getInt("uid") == uid &&
                it.getString("favno") == c.str("favno") && it.getString("canal_url") == c.str("canal_url")
        }
        if (eski >= 0) t.remove(eski)
        add("favorites", JSONObject().put("fname", c.fname).put("uid", uid).apply { for (k in favoriAlanlari) put(k, c.str(k)) })
        true
    }
    on("/load_favorites") { c ->
        val uid = c.user.getInt("uid")
        JSONArray(rows("favorites").filter { it.getString("fname") == c.fname && it.getInt("uid") == uid }
            .map { f -> JSONObject().apply { for (k in favoriAlanlari) put(k, f.get(k)) } })
    }
}
