/*
 * Renames a forum by posting the old and new names, together with an admin username and password,
 * to "/rename" from a background thread. The reply is checked on the UI thread. On success a toast
 * is shown and the screen closes; otherwise the server's error_message is shown and the screen
 * stays open for another try.
 */
package net.eltator.forum

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class RenameForum : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rename_forum)
    }

    fun onClick_rename(v: View?) {
        Thread { // Call APIs and get ret or except message
            var post_array = mapOf(
                "old" to findViewById<EditText>(R.id.edit_oldfname).text.toString(),
                "new" to findViewById<EditText>(R.id.edit_fname).text.toString(),
                "fusername" to findViewById<EditText>(R.id.edit_adminusername).text.toString(),
                "fpassword" to findViewById<EditText>(R.id.edit_adminpass).text.toString()
            )

            var post_dic = Utils(this).call_post_api2("/rename", post_array);
            runOnUiThread {

                val r1 = post_dic.opt("ret")
                // Anything other than Boolean true counts as failure, including a missing "ret"
                // (opt gives null) and a string "true".
                if (r1 != true) {
                    val toast = Toast.makeText(
                        this,
                        "İsim değiştirilemedi:" + post_dic.opt("error_message"),
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                } else {
                    val toast = Toast.makeText(
                        this,
                        "Forum isim değiştirme başarılı",
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                    finish()
                }
            }
        }.start()


    }

}
