/*
 * Submits a points transfer. onCreate fills the recipient and amount fields from the kime and
 * miktar extras, and onClick_spgonder posts the stored username and the three fields to
 * /newpoints_donate2 on a background thread. Back on the UI thread, a "ret" of exactly true shows
 * a dialog whose OK button closes the screen; any other result shows a toast.
 */
package net.eltator.forum

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton
import org.jetbrains.anko.toast

class SpGonder : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sp_gonder)
        var kime=intent.getStringExtra("kime")
        var miktar=intent.getStringExtra("miktar")
        findViewById<EditText>(R.id.edit_touser).setText(kime)
        findViewById<EditText>(R.id.edit_miktar).setText(miktar)
    }
    fun onClick_spgonder(view: View) {
        Thread({

            val u=Utils(this).get_setting2("username")
            var params= mapOf<String, String>(
                    "fromuser" to u,
                    "touser" to  findViewById<EditText>(R.id.edit_touser).text.toString(),
                    "aciklama" to findViewById<EditText>(R.id.edit_aciklama).text.toString(),
                    "miktar" to findViewById<EditText>(R.id.edit_miktar).text.toString()
                    )
            val ret = Utils(this).call_post_api2("/newpoints_donate2",map1= params)

            runOnUiThread {
                val r=ret.opt("ret")
                // Comparing with true means a missing ret (null) or any non-Boolean value counts
                // as failure; if error_message is absent too, the toast shows "null".
                if (r!=true) {
                    toast("SP Gonderilemedi:" + ret.opt("error_message"))
                } else {
                    alert("SP Gönderildi", "SP Gönderildi") {
                        okButton {
                            finish()
                        }
                    }.show()
                }
            }
        }).start()

    }
}
