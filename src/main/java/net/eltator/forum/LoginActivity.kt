/*
 * Logs a user into the forum and opens its thread list. onCreate sets default headers on the
 * shared Fuel client and prefills the name and username fields from stored settings. do_login
 * reads the form on the UI thread, saves the name and username, and posts the credentials with the
 * device serial and app version from a worker thread. It then returns to the UI thread through
 * runOnUiThread to show the result, store the session and start the next screen.
 */
package net.eltator.forum

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.core.FuelManager
import java.util.Date
import org.json.JSONObject
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class LoginActivity : AppCompatActivity() {

    var task = Task()
    private val ADD_TASK_REQUEST = 1  // The request code
    var base_url = "http://api.service.example:8020"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // FuelManager.instance is process-wide, so these headers apply to every later request made
        // through it, not just this screen's.
        FuelManager.instance.apply {
            baseHeaders = mapOf("Authorization" to "sample_token1234", "Content-Type" to "application/json")

        }

        val fname = Utils(this).get_setting2("fname")

        // When the stored name is an empty string, a fixed default is shown instead, so the field
        // is filled on first launch.
        findViewById<EditText>(R.id.edit_fname).setText(if (fname != "") fname else "destek")

        val username = Utils(this).get_setting2("username")
        findViewById<EditText>(R.id.edit_username).setText(username)


        // Called only for its side effects; the return value is not used here.
        Utils(this).get_session()


    }

    /**
     * Unix time in seconds: milliseconds divided by 1000, then truncated to Int, e.g.
     * 1_700_000_000_123 ms gives 1_700_000_000; it fits only while the seconds stay below
     * Int.MAX_VALUE.
     */
    fun simdi():Int{
        val myDate = Date()
        return (myDate.time/1000).toInt()
    }

    fun onClick_test3(v: View) {
        val intent = Intent(this, PrivateMessages::class.java)
        startActivity(intent)
    }

    /**
     * Catches only exceptions thrown while the request is built; anything thrown inside the worker
     * thread started by do_login escapes this catch.
     */
    fun onClick_login(v: View) {
        try {
            do_login()
        } catch (e: Exception) {
            toast("Bir hata olustu")
        }
    }

        fun do_login(){
            val api = "/forum_login"

            // strip the hosting domain suffix from the entered name
            val fname = findViewById<EditText>(R.id.edit_fname).text.toString().replace(".hosting.example", "", true)
            // The name was cut with a case-insensitive replace, so any capitalisation of the
            // suffix is removed before the name is saved and sent.
            val username = findViewById<EditText>(R.id.edit_username).text.toString()
            val password = findViewById<EditText>(R.id.edit_password).text.toString()
            val params = mapOf("serial" to Utils(this).get_serial(), "fname" to fname, "username" to username, "password" to password, "version" to Utils(
                this
            ).version)
            val json = JSONObject(params)

            // The shortened name is the one stored, so the next launch prefills it without the
            // suffix.
            Utils(this).add_update_setting("fname", fname)
            Utils(this).add_update_setting("username", findViewById<EditText>(R.id.edit_username).text.toString())

            Thread(Runnable {
                // call_post_api returns the parsed response synchronously, which is why it runs on
                // this worker thread rather than in the click handler.
                val ret1 = Utils(this).call_post_api(api, json)
                runOnUiThread {
                if (!ret1.has("ret")){
                    toast("Veri Okunamadi (ret)")
                }

                else {
                    val ret = ret1.get("ret")

                    // Only the values "null" and "False" count as failure; any other value is
                    // treated as the session and stored via toString().
                    if (ret == "null" || ret == "False")
                        toast("Login yapılamadı..")
                    else {
                        toast("Login Başarılı..")

                        Utils(this).save_session(ret.toString())
                                // The endpoint the next screen should load is passed as the "api"
                                // extra.
                                startActivity<AllForumsThreads>( "api" to "/get_forum_posts")
                    }
                }
                }

            }).start()

        }

    fun load_menu(){
        val intent = Intent(this, MenuActivity::class.java)
        startActivity(intent)

    }

    /**
     * Works as an upsert: the delete and then the insert run inside database.use, so each name
     * keeps a single row; Anko binds {name} to the name argument.
     */
    fun add_update_setting(name: String, value: String) {
        println("add_update_setting: " + "($name) : ($value)")

        database.use {
            delete("settings", "name = {name}", "name" to name)
            insert("settings", "name" to name, "value" to value)
        }
    }

    fun print_toast(s: String) {
        println(s)
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }



}
