/*
 * Shows the user's private messages fetched from the forum API and opens one when its row is
 * tapped. get_network_data posts to "/forum_get_privatemessages" on a background thread. On the UI
 * thread it empties result, parses each "ret" element into a UserDto and passes the list to
 * set_result, which binds a new UserListAdapter to the ListView. The fetch runs on creation, on
 * each swipe-to-refresh, and in onStart whenever the "refresh" setting is non-empty; that setting
 * is then reset to an empty string through add_update_setting.
 */
package net.eltator.forum

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert

class PrivateMessages : AppCompatActivity() {
    var listView: ListView? = null
    var adapter: UserListAdapter? = null
    var base_url = "http://api.forum.example:8020"
    /**
     * After set_result runs, the adapter wraps this same list instance, so clearing it in
     * get_network_data also empties the visible rows.
     */
    var result =  ArrayList<UserDto>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_messages)

        get_network_data()
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener {
            get_network_data()
            // The indicator is hidden at once, before the data arrives, because get_network_data
            // only starts a thread and returns.
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false;
        }
    }

    fun onClick_mesajyaz(v: View?) {
        val intent = Intent(this, MesajYaz::class.java)
        startActivity(intent)
    }

    /**
     * On first launch onCreate has already started a fetch, so a set flag here starts a second
     * one.
     */
    override fun onStart() {
        Log.d("test", "onStart:");
        super.onStart()

        // Reload the list if a refresh was requested, then clear the flag
        if (Utils(this).get_setting2("refresh") != "")
        {
            get_network_data()
            add_update_setting("refresh", "");
        }
    }

    fun set_result(res: ArrayList<UserDto>) {
        println("set_results calisiyor... ")
        println("result sayısı- set_results:" + res.count())
        result = res
        listView = findViewById(R.id.listView);
        adapter  = UserListAdapter(this, res);
        listView?.setAdapter(adapter);
        adapter?.notifyDataSetChanged();
        // position indexes result, which matches the adapter's rows because both refer to the same
        // list when set_result is called from get_network_data.
        listView?.setOnItemClickListener { parent, view, position, id ->
            println(id)
            val intent = Intent(this@PrivateMessages, PrivateMessage::class.java)
            // To pass any data to next activity
            intent.putExtra("pmId", result.get(position).id)
            intent.putExtra("session_Id", "session")
            startActivity(intent)
        }
        println("set_results bitti... ")
    }

    fun get_network_data() {
        Thread {
            // Only the network call runs off the main thread; all work on views and result happens
            // inside runOnUiThread below.
            val post_dic = Utils(this).call_post_api2("/forum_get_privatemessages")

            this@PrivateMessages.runOnUiThread(java.lang.Runnable {
                // Cleared here on the UI thread, and the adapter that holds this list is told.
                result?.clear()
                adapter?.notifyDataSetChanged()
                try {
                    if (!post_dic.has("ret")) {
                        val toast = Toast.makeText(this, "Veri Okunamadi (ret)", Toast.LENGTH_SHORT)
                        toast.show()
                    } else {
                        val result_arr = post_dic.getJSONArray("ret")
                        // An empty array still reaches set_result, which binds an empty list.
                        if (result_arr.length() == 0) {
                            val toast = Toast.makeText(this, "ÖM Okunamadı/Yok..", Toast.LENGTH_SHORT)
                            toast.show()
                        } else {
                            val toast = Toast.makeText(this, "ÖM okundu..", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                        for (i in 0 until result_arr.length()) {
                            val object_result = result_arr.getJSONObject(i)
                            // "12" becomes 12, but "12.5" or a missing key throws and lands in the
                            // catch below. Rows added before the failure stay in result, and
                            // set_result is not called.
                            val pmId = object_result.get("pmid").toString().toInt()
                            val fromId = object_result.get("fromid").toString().toInt()
                            val fromName = object_result.get("fromusername").toString()
                            val subject = object_result.get("subject").toString()
                            val readTime = object_result.get("readtime").toString().toInt()
                            val tarihzaman =
                                object_result.get("tarihzaman").toString().replace("T", " ")
                            val user = UserDto(
                                pmId,
                                fromId,
                                fromName,
                                subject,
                                readTime,
                                tarihzaman
                            )
                            result.add(user)
                        }
                        set_result(result)
                    }
                } catch (ex: Exception) {
                    val toast = Toast.makeText(this, "Bir hata olustu.." + ex.toString(), Toast.LENGTH_SHORT)
                    toast.show()
                }
            })
        }.start()
    }

    fun add_update_setting(name: String, value: String) {
        println("add_update_setting: (" + name + ") : (" + value + ")");
        // Every row with this name is deleted before the insert, so one row remains for it, as an
        // insert-or-replace keyed by name. An empty value is still stored, which is how onStart
        // clears its flag.
        database.use {
            delete("settings","name ={sv}",
                "sv" to name
            )
            insert("settings",
                "name" to name,
                "value" to value)
        }
    }

    fun save_session(s: String) {
        add_update_setting("session", s);
    }

    fun print_toast(s: String) {
println(s)
        val toast = Toast.makeText(this, s, Toast.LENGTH_SHORT)
        toast.show()
    }

}
