/*
 * Lets the user submit a new nickname: the click handler reads the text field on a worker thread
 * and posts it to the rename endpoint through Utils. Back on the UI thread it shows a toast and
 * closes the screen only when the reply's "ret" is true.
 */
package net.eltator.forum

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class RenameNick : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rename_nick)
    }
    /**
     * Public, returning nothing and taking a View, which is the signature a layout onClick
     * attribute binds to.
     */
    fun onClick_renamenick(v: View){
        Thread(Runnable {

            val newusername = findViewById<EditText>(R.id.edit_newusername)

            val post_data2: Map<String?, String?> = mapOf(
                "newusername" to newusername.getText()
                    .toString())
            // The blocking post runs here, off the UI thread; the toast and finish are then posted
            // back with runOnUiThread.
            val ret1 = Utils(this).call_post_api2("/rename_nick",post_data2)

            runOnUiThread {
                val r1= ret1.opt("ret")

                // Comparing against true means a missing "ret" (null) or any non-Boolean value
                // counts as failure; only Boolean true reaches the success branch.
                if (r1 != true) {
                    val error = "İsim değiştirilemedi:"+ ret1.opt("error_message")
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(this,error, duration)
                    toast.show()
                    println(error)
                }else{
                    val error = "İsim/nick değiştirme başarılı"
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(this,error, duration)
                    toast.show()
                    finish()
                }
            }

        }).start()
    }
}
