/*
 * Collects a subject and body for a new thread, lets the user pick a target subforum through the
 * Subforums screen, and posts all three to /new_thread. The picked subforum arrives in
 * onActivityResult and is kept in subforum, which onClick_kaydet reads later, so saving before
 * picking sends a null fid. The network call runs on a worker thread, and its result is handled
 * back on the UI thread. The screen closes only when the server reports success.
 */
package net.eltator.forum

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class NewThread : AppCompatActivity() {
    /**
     * Null until a subforum is picked in Subforums; its id becomes the fid parameter.
     */
    var subforum: ForumDto? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_thread)
    }

    fun onClick_kaydet(v: View) {
        println("Konu kaydedilecek:")
        println(subforum)
        Thread {
            val fid = subforum?.id
            val etkonu = findViewById<EditText>(R.id.edit_konu)
            val konu = etkonu.text.toString()
            val eticerik = findViewById<EditText>(R.id.edit_icerik)
            val icerik = eticerik.text.toString()
            val params = mapOf<String, Any?>(
                "fid" to fid,
                "konu" to konu,
                "icerik" to icerik
            )
            val u = Utils(this@NewThread)
            val ret1 = u.call_post_api2("/new_thread", params)

            runOnUiThread {
                val r1 = ret1.opt("ret");
                // Only a Boolean true counts as success; a missing ret key or any other value
                // shows the server's error_message.
                if (r1 != true) {

                    Toast.makeText(
                        this@NewThread,
                        "Konu Gonderilemedi:" + ret1.opt("error_message"),
                        Toast.LENGTH_SHORT
                    ).show()
                }else{
                    Toast.makeText(
                        this@NewThread,
                        "Konu Gonderildi",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Returns to the previous screen once the server accepts the thread.
                    finish()
                }
            }
        }.start()

    }

    fun onClick_subforum_sec(v: View) {
        val i = Intent(this@NewThread, Subforums::class.java)
        //Start your second activity
        startActivityForResult(i, 3)
    }

    // Receives the subforum picked in Subforums
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not checked, so any OK result is read as a subforum choice; a missing id
        // extra becomes 0.
        if (resultCode == Activity.RESULT_OK) {
            val id = data!!.getIntExtra("id", 0)
            val name = data.getStringExtra("name")
            val description = data.getStringExtra("description")
            subforum = ForumDto(id, name, description)

            var txt = findViewById<TextView>(R.id.textsubforum)
            txt.text = data.getStringExtra("name")
        }
    }
}
