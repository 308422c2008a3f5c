/*
 * Lets the user submit an advertisement text and link, together with a day count picked from a
 * spinner offering "1" to "9". The spinner listener keeps the latest choice in secilen.
 * onClick_reklam_ekle posts that choice and the two text fields to "/reklam_ekle" on a background
 * thread, then handles the reply on the UI thread. The screen closes only when the reply reports
 * success.
 */
package net.eltator.forum

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class ReklamEkle : AppCompatActivity() {
    var mcontext: Context? = null
    /**
     * Stays null until the spinner reports a selection, and in that case "kacgun" is posted as
     * null.
     */
    var secilen: String? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reklam_ekle)
        val saniyeler = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9")
        // Application of the Array to the Spinner
        val spinnerArrayAdapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, saniyeler)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
        val spinner = findViewById<Spinner>(R.id.spinner)
        spinner.adapter = spinnerArrayAdapter
        // Each selection shows a toast and overwrites secilen, so the value posted is always the
        // most recent pick.
        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View, position: Int, id: Long
            ) {

                // The currently selected item as text
                val secim: String = parent.getItemAtPosition(position).toString()
                if (secim != "") {
                    val msg = "Spinner selected : $secim"
                    val toast = Toast.makeText(this@ReklamEkle, msg, Toast.LENGTH_SHORT)
                    toast.show()
                    secilen = secim
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) { // sometimes you need nothing here
            }
        }
    }

    fun onClick_reklam_ekle(v: View?) {
        val button = findViewById<Button>(R.id.button)
        // Disabled while the request is in flight so repeated taps do not send duplicate posts.
        // The UI-thread callback below enables it again whatever the reply.
        button.isEnabled = false;

        Thread {
            var post_array = mapOf(

                "kacgun" to secilen,
                "reklam" to findViewById<EditText>(R.id.edit_reklam).text.toString(),
                "link" to findViewById<EditText>(R.id.edit_link).text.toString()
            )

            var post_dic = Utils(this).call_post_api2("/reklam_ekle", post_array);
            runOnUiThread {
                val button = findViewById<Button>(R.id.button)
                button.isEnabled = true;

                // The error toast shows unless error_message is present and equals the empty
                // string. A missing key gives null here, and null also differs from "".
                val err = post_dic.opt("error_message")?.toString()
                if (err != "") {
                    val toast = Toast.makeText(
                        this,
                        "Bir hata oluştu:" + err,
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                    //Error
                } else {
                    val r1 = post_dic["ret"]
                    // Only a Boolean true counts as success. A string "true" or a number fails
                    // this equality check and goes to the unknown-result toast.
                    if (r1 == true) {
                        val toast = Toast.makeText(
                            this@ReklamEkle,
                            "İşlem başarılı... ",
                            Toast.LENGTH_SHORT
                        )
                        toast.show()

                        finish();
                        //Success
                    } else {
                        val toast = Toast.makeText(
                            this@ReklamEkle,
                            "Bilinmeyen bir sonuc geldi:" + r1,
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                    }
                }
            }

        }.start()
    }
}
