/*
 * Shows one private message fetched by its pmId from /forum_get_privatemessage, and offers
 * deleting it or replying to it. onCreate reads pmId from the launching intent before calling
 * get_pm, and mesaj_sil reuses the same value. Both server calls run on worker threads and then
 * update views or show toasts back on the UI thread. Replying hands the sender, subject and quoted
 * text to MesajYaz, while deleting asks for confirmation first.
 */
package net.eltator.forum

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.alert

class PrivateMessage : AppCompatActivity() {
    var session_id = ""
    var username = ""
    var base_url = "http://api.example:8020"
    var pmId = 0;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_message)
        // Defaults to 0 when the extra is absent, and the request is still sent with that value.
        pmId =intent.getIntExtra("pmId", 0)
        get_pm()
    }

    fun get_pm() {
        Thread {
            val params = mapOf<String, Any>(
                "pmid" to pmId
            )
            val u = Utils(this@PrivateMessage)
            var ret1 = u.call_post_api2("/forum_get_privatemessage", params)
            runOnUiThread {
                // Any failure while reading the reply, such as a missing ret object or field, is
                // caught and shown as a toast instead of crashing the screen.
                try {

                    var ret=ret1.getJSONObject("ret")
                    val str = ret.get("message").toString()

                    findViewById<TextView>(R.id.txtPm).text=str
                    findViewById<TextView>(R.id.txtKonu).text=ret.get("subject").toString()
                    findViewById<TextView>(R.id.txtFromId).text=ret.get("fromid").toString()
                    findViewById<TextView>(R.id.txtFrom).text=ret.get("fromusername").toString()
                    // An empty sender name is shown with a fixed label instead.
                    if(findViewById<TextView>(R.id.txtFrom).text==""){
                        findViewById<TextView>(R.id.txtFrom).text="Sistem"
                    }

                } catch (e: Exception) {
                    Toast.makeText(
                        this@PrivateMessage,
                        "ÖM yok/hata oluştu: " + e,
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
        }.start()
    }

    fun onclick_sil(v: View){
        // Deletion happens only through the dialog's OK button; cancel just shows a toast.
        alert("Özel Mesaj silinecek, emin misiniz?", "Sil") {
            positiveButton(android.R.string.ok) {
                mesaj_sil()
            }
            negativeButton(android.R.string.cancel) {
                Toast.makeText(
                    this@PrivateMessage,
                    "iptal edildi",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }.show()
    }

    fun mesaj_sil() {
        Thread {
            val params = mapOf<String, Any>(
                "pmid" to pmId
            )
            val u = Utils(this@PrivateMessage)
            var ret1 = u.call_post_api2("/forum_sil_privatemessage", params)
            runOnUiThread {
                val r1 = ret1.opt("ret");
                // As when saving elsewhere, only a Boolean true in ret means the deletion
                // succeeded; anything else shows error_message.
                if (r1 != true) {

                    Toast.makeText(
                        this@PrivateMessage,
                        "Silinemedi:" + ret1.opt("error_message"),
                        Toast.LENGTH_SHORT
                    ).show()
                }else{
                    Toast.makeText(
                        this@PrivateMessage,
                        "Silindi",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            }

        }.start()
    }
    

    fun onclick_reply(v: View){
        val i = Intent(this, MesajYaz::class.java)
        i.putExtra("kime",findViewById<TextView>(R.id.txtFrom).text.toString())
        i.putExtra("konu",findViewById<TextView>(R.id.txtKonu).text.toString())
        // Wraps the shown text in quote tags, so for a message hi the extra is
        // "[quote]\nhi\n[/quote]\n\n" and the reply starts below the quote.
        i.putExtra("mesaj","[quote]\n"+findViewById<TextView>(R.id.txtPm).text.toString()+"\n[/quote]\n\n")
        //Start your second activity
        startActivity(i)
        // This screen finishes right after launching the reply, so going back from MesajYaz skips
        // it.
        finish()
    }

}
