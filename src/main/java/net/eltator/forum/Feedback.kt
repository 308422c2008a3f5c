/*
 * Sends the text typed in the feedback box to the server's /feedback endpoint and reports the
 * outcome by toast. onClick_gonder is wired from the layout and reads the text on the UI thread.
 * It posts the text from a new thread, then returns to the UI thread to toast and, only on
 * success, close the screen.
 */
package net.eltator.forum

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.toast

class Feedback : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
    }

    fun onClick_gonder(v: View) {
        // The text is read before the thread starts, because views are touched only on the UI
        // thread.
        val mesaj = findViewById<EditText>(R.id.edit_geribildirim).text.toString()
        Thread(Runnable {
            val ret1 = Utils(this).call_post_api2("/feedback", mapOf("mesaj" to mesaj))
            runOnUiThread {
                // opt: a failed request gives an empty JSONObject without "ret"
                if (ret1.opt("ret") != true) {
                    // When the reply has no error_message, opt gives null and the toast ends in
                    // "null".
                    toast("Geri bildirim gönderilemedi:" + ret1.opt("error_message"))
                } else {
                    toast("Geri bildiriminiz gönderildi")
                    finish()
                }
            }
        }).start()
    }
}
