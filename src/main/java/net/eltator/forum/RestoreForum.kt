/*
 * Restores a forum from a chosen backup. On creation a worker thread fetches the backup names, and
 * the UI thread fills the spinner with them, recording each selection in secilen_tarih. The
 * restore button opens a confirmation alert; confirming calls forum_restore, which disables the
 * button, posts the form fields with secilen_tarih, and re-enables the button when the reply
 * arrives. The screen finishes only when the reply has an empty error_message and a "ret" of true.
 * Both requests run on background threads and pass their results to runOnUiThread for toasts and
 * widget updates.
 */
package net.eltator.forum

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import android.content.Context
import org.jetbrains.anko.alert
import org.json.JSONArray

class RestoreForum : AppCompatActivity() {
    var mcontext: Context?=null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore_forum)
        mcontext =this;

            Thread(Runnable {

                    val ret1 = Utils(this).call_post_api2("/get_yedek_dosyalari")
                    runOnUiThread {
                        val e = ret1.opt("error_message");
                        // opt returns null for a missing key, and null != "" is true, so a reply
                        // without error_message is also treated as an error and the spinner stays
                        // empty.
                        if (e != "") {
                            val error = "Bir hata oluştu:${e}"
                            val duration = Toast.LENGTH_SHORT
                            val toast = Toast.makeText(this, error, duration)
                            toast.show()
                            return@runOnUiThread

                        }
                        // Reached only when error_message is exactly the empty string; "ret" must
                        // then be a JSON array, or getJSONArray throws.
                        val r1: JSONArray = ret1.getJSONArray("ret")
                        val strings =
                            Array<String>( r1.length() ) { r1.getString( it) }
                        val dataAdapter = ArrayAdapter<String>(
                            this,
                            android.R.layout.simple_spinner_item,
                            strings
                        )
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
                        val spinner=findViewById<Spinner>(R.id.spinner)
                        spinner.setAdapter(dataAdapter)
                        // Until this listener fires, secilen_tarih stays null and forum_restore
                        // would post null as "tarih".
                        spinner.onItemSelectedListener = object :
                            AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parent: AdapterView<*>,
                                view: View,
                                position: Int,
                                id: Long
                            ) {
                                val item = parent.getItemAtPosition(position).toString()
                                Toast.makeText(
                                    this@RestoreForum,
                                    "Spinner selected : $item",
                                    Toast.LENGTH_SHORT
                                ).show()
                                secilen_tarih =item
                            }
                            override fun onNothingSelected(parent: AdapterView<*>) {

                            }
                        }
                    }


            }).start()
    }

    /**
     * Holds the chosen spinner entry as text; it is written by the listener on the UI thread and
     * read by forum_restore's worker thread.
     */
    var secilen_tarih: String?=null;

    fun forum_restore(){


        val b = findViewById<Button>(R.id.but_restore)
        // Disabled for the whole request; the UI-thread block below re-enables it on every
        // outcome, error or success.
        b.setEnabled(false)
        Thread(Runnable {

            val fname = findViewById<EditText>(R.id.edit_fname)
            val fusername = findViewById<EditText>(R.id.edit_adminusername)
            val fpassword = findViewById<EditText>(R.id.edit_adminpass)

            val post_data2: Map<String?, String?> = mapOf(
                "ffname" to fname.getText().toString(),
                "fusername" to fusername.getText().toString(),
                "fpassword" to fpassword.getText().toString(),
                "tarih" to secilen_tarih)
            // Blocking call that may take minutes, which is why the confirmation text warns that
            // the app can appear frozen.
            val ret1 = Utils(this).call_post_api2("/forum_yedekten_yukle",post_data2)

            runOnUiThread {
                val b = findViewById<Button>(R.id.but_restore)
                b.setEnabled(true)

                val e = ret1.opt("error_message")
                // Any non-empty error text wins; "ret" is inspected only when error_message is
                // exactly empty.
                if(e!=""){
                    val error = "Bir hata oluştu:${e}"
                    val duration = Toast.LENGTH_SHORT
                    val toast = Toast.makeText(this,error, duration)
                    toast.show()
                }else {
                    // The index operator calls JSONObject.get, which throws for a missing key,
                    // unlike opt used above.
                    val r1 = ret1["ret"]
                    // Only Boolean true finishes the screen; any other value is shown in the
                    // toast.
                    if (r1 != true) {
                        val error = "Bilinmeyen bir sonuc geldi:" + r1
                        val duration = Toast.LENGTH_SHORT
                        val toast = Toast.makeText(this, error, duration)
                        toast.show()
                    } else {
                        val error = "Forum restore başarılı... "
                        val duration = Toast.LENGTH_SHORT
                        val toast = Toast.makeText(this, error, duration)
                        toast.show()
                        finish()
                    }
                }
            }

        }).start()
    }

    fun onClick_restore_forum(v: View){
        // Anko's alert builder; forum_restore runs only from the positive button, so a click never
        // starts the restore without confirmation.
        this.alert("Forum, Yedekten geri getirilecek.. emin misiniz?  (işlem uzun süreceğinden, program donabilir. bu normaldir. sadece birkaç dakika bekleyiniz. sonra forumunuz eskiye dönmüş olacaktır. )", "Onay") {
            positiveButton(android.R.string.ok) {
                forum_restore()
            }
            negativeButton(android.R.string.cancel) {
                val duration = Toast.LENGTH_SHORT
                val toast = Toast.makeText(this@RestoreForum,"iptal edildi", duration)
                toast.show()
                val b = findViewById<Button>(R.id.but_restore)
                b.setEnabled(true)
            }
        }.show()
    }
}
