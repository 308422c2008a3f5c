// Part of the forum API stand-in (see ForumApi.kt): login, the feeds, replies, thanks, re-shares,
// user info and new threads.
package forumapi

import org.json.JSONArray
import org.json.JSONObject

fun ForumApi.feed(posts: List<JSONObject>) = JSONArray(posts.sortedByDescending { it.getInt("pid") }.map { p ->
    val fname = p.getString("fname")
    JSONObject().apply {
        for (k in listOf("fid", "tid", "pid", "fname", "konu", "uid", "username")) put(k, p.get(k))
        put("url", "http://$fname.forumhost.example/showthread.php?tid=${p.get("tid")}&pid=${p.get("pid")}")
        put("avatar", "http://$fname.forumhost.example/" + (user(fname, p.getString("username"))?.optString("avatar") ?: ""))
    }
})

fun ForumApi.posts(fname: String? = null) = rows("posts").filter { fname == null || it.getString("fname") == fname }

/** A thread is shown by its first post. */
fun ForumApi.threads(fname: String? = null) =
    posts(fname).groupBy { it.getString("fname") to it.getInt("tid") }.values.map { t -> t.minByOrNull { it.getInt("pid") }!! }

fun ForumApi.subforums(fname: String) = rows("subforums").filter { it.getString("fname") == fname }

fun ForumApi.addPost(user: JSONObject, fid: Int, tid: Int, konu: String, icerik: String) = add("posts", JSONObject()
    .put("pid", nextId("posts", "pid")).put("tid", tid).put("fid", fid).put("fname", user.getString("fname"))
    .put("konu", konu).put("icerik", icerik).put("uid", user.getInt("uid")).put("username", user.getString("username")))

fun ForumApi.newThread(user: JSONObject, fid: Int, konu: String, icerik: String) {
    if (konu.isBlank()) throw Refused("Konu başlığı boş olamaz")
    addPost(user, fid, nextId("posts", "tid"), konu, icerik)
}

fun ForumApi.userinfo(u: JSONObject) = JSONObject().apply {
    for (k in listOf("username", "usertitle", "newpoints", "thxcount", "thx", "reputation", "lastactive")) put(k, u.get(k))
    val own = posts(u.getString("fname")).filter { it.getInt("uid") == u.getInt("uid") }
    put("postnum", own.size)
    put("threadnum", threads(u.getString("fname")).count { it.getInt("uid") == u.getInt("uid") })
}

fun ForumApi.feedApis() {
    on("/forum_login") { login(it.str("fname"), it.str("username"), it.str("password")) }
    on("/get_all_forum_threads") { feed(threads()) }
    on("/get_all_forum_threads2") { feed(posts()) }
    on("/get_forum_threads") { feed(threads(it.fname)) }
    on("/get_forum_posts") { feed(posts(it.fname)) }
    on("/get_forum_posts_destek") { feed(posts("destek")) }
    on("/new_post") { c ->
        val first = threads(c.fname).find { it.getInt("tid") == c.int("tid") } ?: throw Refused("Konu bulunamadı")
        addPost(c.user, first.getInt("fid"), c.int("tid"), c.str("konu"), c.str("icerik"))
        true
    }
    on("/do_thank") { c ->
        val p = rows("posts").find { it.getInt("pid") == c.int("pid") && it.getInt("tid") == c.int("tid") }
            ?: throw Refused("Mesaj bulunamadı")
        c.user.put("thx", c.user.getInt("thx") + 1)
        user(p.getString("fname"), p.getString("username"))?.let { it.put("thxcount", it.getInt("thxcount") + 1) }
        true
    }
    on("/get_subforums") { c -> JSONArray(subforums(c.fname).map { JSONObject().put("fid", it.get("fid")).put("name", it.get("name")) }) }
    on("/post_yeniden_paylas") { c ->
        val p = rows("posts").find { it.getString("fname") == c.str("fname1") && it.getInt("pid") == c.int("pid") }
            ?: throw Refused("Mesaj bulunamadı")
        val sub = subforums(c.fname).find { it.getString("name") == c.str("subfname") } ?: throw Refused("Subforum bulunamadı")
        newThread(c.user, sub.getInt("fid"), p.getString("konu"), p.getString("icerik"))
        true
    }
    on("/forum_get_userinfo3") { c -> JSONArray(listOfNotNull(user(c.str("fname2"), c.str("username2"))?.let { userinfo(it) })) }
    on("/get_pid_info") { c ->
        val p = posts(c.str("fname2")).find { it.getInt("pid") == c.int("pid") }
        val u = p?.let { user(it.getString("fname"), it.getString("username")) }
        JSONArray(listOfNotNull(u?.let { userinfo(it).put("avatar", it.getString("avatar")) }))
    }
    on("/get_forumlar") { JSONArray(rows("forums").map { JSONObject().put("fname", it.get("fname")) }) }
    on("/new_thread") { c ->
        val sub = subforums(c.fname).find { it.getInt("fid") == c.int("fid") } ?: throw Refused("Alt forum seçilmedi")
        newThread(c.user, sub.getInt("fid"), c.str("konu"), c.str("icerik"))
        true
    }
}
