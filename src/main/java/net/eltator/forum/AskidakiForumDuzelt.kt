/*
 * Asks the user to confirm, then sends one forum-repair request to the server and reports the
 * outcome in a toast. onClick_duzelt shows an OK/Cancel dialog, and OK calls duzelt. duzelt
 * disables the button and posts the text from edit_fname to /askidaki_forum_duzelt on a background
 * thread. Back on the UI thread it re-enables the button and reads error_message and ret. The
 * screen closes only when ret is boolean true.
 */
package net.eltator.forum

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.alert

class AskidakiForumDuzelt : AppCompatActivity() {
    var mcontext: Context? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_askidaki_forum_duzelt)
        mcontext = this
    }

    fun duzelt() {
        val but = findViewById<Button>(R.id.button)
        but.isEnabled = false
        // The blocking network call runs on a plain thread so the UI stays responsive; every toast
        // and button change is routed back through runOnUiThread.
        Thread {
            val ft = findViewById<EditText>(R.id.edit_fname)
            val retval = Utils(this).call_post_api2(
                    "/askidaki_forum_duzelt", mapOf(
                    "ffname" to ft.text.toString()
            )
            )
            runOnUiThread {
                val but = findViewById<Button>(R.id.button)
                but.isEnabled = true
                val em = retval.opt("error_message")
                // A non-empty error_message wins over ret. Only when it equals "" is ret checked,
                // and only boolean true counts as success; false, a string or anything else is
                // shown as an unknown result with its value.
                if (em != "") Toast.makeText(this, "Bir hata oluştu:$em", Toast.LENGTH_SHORT).show() else {
                    val r1 = retval["ret"]
                    if (r1 == true) {
                        Toast.makeText(this, "Düzeltme başarılı... ", Toast.LENGTH_SHORT).show()
                        finish()
                    } else Toast.makeText(this, "Bilinmeyen bir sonuc geldi:$r1", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    fun onClick_duzelt(v: View) {
        alert(
            """Forum Düzeltilecek .. emin misiniz?  (işlem uzun süreceğinden, program donabilir. bu normaldir. sadece birkaç dakika bekleyiniz. sonra forumunuza işlem yapılmış olacaktır. )""",
            "Onay"
        ) {
            positiveButton(android.R.string.ok) {
                duzelt()
            }
            negativeButton(android.R.string.cancel) {
                // Cancelling just reports the cancellation and makes sure the button is enabled;
                // no request is sent.
                Toast.makeText(this@AskidakiForumDuzelt, "iptal edildi", Toast.LENGTH_SHORT).show()
                val but = findViewById<Button>(R.id.button)
                but.isEnabled = true
            }
        }.show()
    }
}
