/*
 * Loads the forums on sale from the server and lets the user preview one or order a copy of it
 * under a new name. onCreate calls /get_satiliklar on a worker thread, then on the UI thread fills
 * the email field and builds spinner labels. Picking a spinner item stores its label in secilen,
 * which both button handlers read. The buy handler posts /copy_forum with secilen and the two
 * fields, and on success offers to open the new forum through url_ac.
 */
package net.eltator.forum

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import kotlin.concurrent.thread

class HazirforumSatinal : AppCompatActivity() {

    /**
     * Holds the whole label of the last picked spinner item, such as "demo - 12.0 SP". It stays
     * null until the spinner reports a selection.
     */
    var secilen: String? = null
    var mcontext: Context? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hazirforum_satinal)
        mcontext = this;

        thread { //Network create should run on other thread other wise it will end up with error !!

            // The blocking POST runs here, off the UI thread. Its JSON result is only read inside
            // runOnUiThread.
            var ret1 = Utils(this@HazirforumSatinal).call_post_api2("/get_satiliklar")

            runOnUiThread {
                //-- this code runs on main thread
                //-- we are changing UI (spinner etc) here, it has to run on UI (main) thread

                val emsg = ret1.opt("error_message")
                if (emsg != "") {
                    toast("Bir hata oluştu:" + emsg)
                } else {
                    // On success, ret is an object holding the satiliklar array and the user
                    // object. A missing key throws here, on the UI thread.
                    val r1 = ret1.getJSONObject("ret")
                    val satiliklar = r1.getJSONArray("satiliklar")
                    val user = r1.getJSONObject("user");
                    var edit1 = findViewById<EditText>(R.id.edit_email);
                    edit1.setText(user.getString("email"))
                    // Spinner Drop down elements
                    val labels: MutableList<String> = ArrayList()
                    // Spinner position i matches array index i. Each label is fname, " - ", then
                    // fiyat as a Double plus " SP", so a price of 12 shows as "12.0".
                    for (i in 0..satiliklar.length() - 1)
                        labels.add(
                            satiliklar.getJSONObject(i).getString("fname") + " - " + satiliklar.getJSONObject(i)
                                .getDouble("fiyat").toString() + " SP"
                        )


                    // Creating adapter for spinner

                    val dataAdapter: ArrayAdapter<String> =
                        ArrayAdapter<String>(
                            this@HazirforumSatinal,
                            android.R.layout.simple_spinner_item,
                            labels.toTypedArray()
                        );

                    // Drop down layout style - list view with radio button
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)

                    // attaching data adapter to spinner
                    val spinner = findViewById<Spinner>(R.id.spinner)
                    spinner.setAdapter(dataAdapter);
                    spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {

                        override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View,
                            position: Int,
                            id: Long
                        ) {
                            // On selecting a spinner item
                            val item: String = parent.getItemAtPosition(position).toString()

                            // Showing selected spinner item
                            toast("Spinner selected : $item");
                            // This label is the only record of the choice, so the visit and buy
                            // handlers must parse or send it as it is.
                            secilen = item;
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {
                        }
                    })
                }
            }
        }
    }

    fun onClick_hazirforum_ziyaret(v: View) {
        // Tapping before any selection does nothing.
        if (secilen == null)
            return;
        // Keeps the text before the first hyphen, trimmed. "demo - 12.0 SP" gives "demo", but a
        // name like "my-forum" would give only "my".
        val fname = secilen!!.split("-")[0].trim()
        startActivity<BrowserActivity>("url" to "http://" + fname + ".10tl.net");

    }

    fun onClick_hazirforum_satinal(v: View) {
        val button = findViewById<Button>(R.id.button);
        // Stays disabled until the reply arrives, which blocks duplicate copy requests. It is
        // turned back on for both errors and success.
        button.isEnabled = false


        thread { //Network create should run on other thread other wise it will end up with error !!

            var edit1 = findViewById<EditText>(R.id.edit_yeni)
            var edit2 = findViewById<EditText>(R.id.edit_email)

            val params = mapOf(
                "old" to secilen,
                "new" to edit1.text.toString(),
                "email" to edit2.text.toString()
            )

            // "old" carries the full secilen label, not just the parsed name, and may be null if
            // nothing was picked.
            val ret1 = Utils(this@HazirforumSatinal).call_post_api2("/copy_forum", params)

            runOnUiThread {
                button.isEnabled = true
                //-- this code runs on main thread
                //-- we are changing UI (button) here, it has to run on UI (main) thread

                val emsg = ret1.opt("error_message")
                if (emsg != "") {
                    toast("Bir hata oluştu:" + emsg)
                } else {
                    val ret = ret1["ret"];
                    // Only a boolean true counts as success. Any other value, such as false or a
                    // string, is shown as it came.
                    if (ret == true) {
                        toast("İşlem başarılı... ")

                        alert(
                            "Yeni forum oluşturuldu. Browser'da açılsın mı??",
                            "Yeni forumu aç"
                        ) {
                            positiveButton(android.R.string.ok) {
                                // Reads the field again when OK is tapped, so the address uses its
                                // current text as the subdomain.
                                var edit1 = findViewById<EditText>(R.id.edit_yeni)
                                url_ac("http://" + edit1.text.toString() + ".10tl.net");
                                finish()
                            }
                            // Both dialog choices close the activity.
                            negativeButton(android.R.string.cancel) { finish() }
                        }.show()

                    } else {
                        toast("Bilinmeyen bir sonuc geldi:" + ret)
                    }
                }
            }

        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW, unlike the preview button, which opens
     * the in-app BrowserActivity.
     */
    fun url_ac(url: String) {
        val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(myIntent)
    }
}
