/*
 * Composes and sends a forum private message. Recipient, subject and body are prefilled from the
 * intent extras "kime", "konu" and "mesaj". On send, the three fields go to
 * /forum_send_privatemessage through Utils.call_post_api2 on a worker thread. Every UI reaction
 * goes back through runOnUiThread.
 */
package net.eltator.forum

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast
import org.json.JSONObject

class MesajYaz : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mesaj_yaz)

        // When an extra is absent, getStringExtra returns null and the EditText is left empty.
        findViewById<EditText>(R.id.edit_kime).setText(intent.getStringExtra("kime"))
        findViewById<EditText>(R.id.edit_konu).setText(intent.getStringExtra("konu"))
        findViewById<EditText>(R.id.edit_mesaj).setText(intent.getStringExtra("mesaj"))

    }

    fun onclick_gonder(v: View) {
        Thread(Runnable {
            var temp = mapOf("kime" to findViewById<EditText>(R.id.edit_kime).text.toString(), "konu" to findViewById<EditText>(R.id.edit_konu).text.toString(), "mesaj" to findViewById<EditText>(R.id.edit_mesaj).text.toString())
            val ret1: JSONObject = Utils(this).call_post_api2("/forum_send_privatemessage", temp)
            try {
                // JSONObject.get throws when "ret" is missing, so a reply without it ends in the
                // catch below instead of the failure toast.
                val ret = ret1.get("ret")
                runOnUiThread {
                    // Only a Boolean true counts as success; a string "true" or the number 1 falls
                    // into the failure toast.
                    if (ret != true) {
                        toast("Mesaj gönderilemedi...")
                    } else {
                        alert("ÖM Gönderildi", "ÖM Gönderildi") {
                            positiveButton(android.R.string.ok) {
                                // The activity closes only after the user confirms the alert.
                                finish()
                            }
                        }.show()
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    // The exception text is appended so the user sees what went wrong.
                    toast("ÖM yok/hata oluştu: " + e)
                }

            }

        }).start()
    }


}
