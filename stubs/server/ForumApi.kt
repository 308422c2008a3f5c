// Stand-in for the forum's API server, which can't be had here. A small working host on the JDK's
// com.sun.net.httpserver, on loopback at the port it is given, written from the app's calls
// (Utils.call_post_api2 posts a JSON body to base_url + path). It keeps its state in memory,
// loaded from seed.json beside it. Every reply is {"ret": ..., "error_message": ""}; a refused
// call answers ret "null" (or what the screen tests for) with a readable error_message.
package forumapi

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Refused(message: String, val ret: Any = "null") : Exception(message)

/** One request: its JSON body, and the caller known by session + fname. */
class Call(val api: ForumApi, val body: JSONObject) {
    fun str(key: String): String = if (body.isNull(key)) "" else body.get(key).toString()
    fun int(key: String): Int = str(key).toDoubleOrNull()?.toInt() ?: 0
    val user: JSONObject by lazy {
        api.sessions[str("session")]?.takeIf { it.getString("fname") == str("fname") }
            ?: throw Refused("Giriş yapılmamış, önce login olunuz")
    }
    val fname: String get() = user.getString("fname")
}

class ForumApi(seed: String) {
    val data = JSONObject(seed)
    val sessions = HashMap<String, JSONObject>()
    private val apis = HashMap<String, (Call) -> Any>()
    private var server: HttpServer? = null

    fun on(path: String, handler: (Call) -> Any) {
        apis[path] = handler
    }

    fun table(name: String): JSONArray = data.optJSONArray(name) ?: JSONArray().also { data.put(name, it) }
    fun rows(name: String): List<JSONObject> = table(name).let { t -> (0 until t.length()).map { t.getJSONObject(it) } }
    fun add(name: String, row: JSONObject): JSONObject = row.also { table(name).put(it) }
    fun nextId(name: String, key: String): Int = (rows(name).maxOfOrNull { it.getInt(key) } ?: 0) + 1
    fun user(fname: String, username: String): JSONObject? =
        rows("users").find { it.getString("fname") == fname && it.getString("username").equals(username, true) }

    fun login(fname: String, username: String, password: String): String {
        val u = user(fname, username) ?: throw Refused("Forum veya kullanıcı bulunamadı")
        if (u.getString("password") != password) return "False"
        return UUID.randomUUID().toString().also { sessions[it] = u }
    }

    init {
        feedApis()
        messageApis()
        hostingApis()
        tvApis()
    }

    @Synchronized
    fun answer(path: String, body: String): JSONObject {
        val handler = apis[path] ?: return JSONObject().put("ret", "null").put("error_message", "Bilinmeyen API: $path")
        return try {
            JSONObject().put("ret", handler(Call(this, JSONObject(body.ifEmpty { "{}" })))).put("error_message", "")
        } catch (e: Refused) {
            JSONObject().put("ret", e.ret).put("error_message", e.message)
        }
    }

    /** Serves on loopback; port 0 takes a free one. Returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex ->
            val bytes = answer(ex.requestURI.path, ex.requestBody.readBytes().toString(Charsets.UTF_8)).toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
    }

    companion object {
        fun seeded() = ForumApi(ForumApi::class.java.getResource("/seed.json")!!.readText())
    }
}
