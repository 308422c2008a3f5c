package net.eltator.forum

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.toast
import kotlin.concurrent.thread

class FtpEkle : AppCompatActivity() {

    var secilen: String? = null
    var mcontext: Context? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ftp_ekle)

    }


    fun onClick_ftp_ekle(v: View) {

        val button = findViewById<Button>(R.id.button);
        button.isEnabled = false

        thread { //Network create should run on other thread other wise it will end up with error !!

            var edit1 = findViewById<EditText>(R.id.edit_kullanici)
            var edit2 = findViewById<EditText>(R.id.edit_sifre)

            val params = mapOf(
                "fusername" to edit1.text.toString(),
                "fpassword" to edit2.text.toString()
            )

            val ret1 = Utils(this).call_post_api2("/ftp_ekle", params)

            runOnUiThread {
                button.isEnabled = true
                //-- this code runs on main thread
                //-- we are changing UI (button) here, it has to run on UI (main) thread

                val emsg = ret1.opt("error_message")
                // A non-empty error message wins, and "ret" is not looked at.
                if (emsg != "") {
                    toast("Bir hata oluştu:" + emsg)
                } else {
                    val ret = ret1["ret"];
                    // Only a Boolean true counts as success. Any other value, such as the string
                    // "true" or 1, goes to the unknown-result toast.
                    if (ret == true) {
                        toast("İşlem başarılı... ")
                        finish()
                    } else {
                        toast("Bilinmeyen bir sonuc geldi:" + ret)
                    }
                }
            }

        }
    }



}
