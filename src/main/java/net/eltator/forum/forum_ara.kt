/*
 * Searches forums by name: the click handler reads the name field on a background thread and posts
 * it to "/forum_get_forums" through Utils. It then switches to the UI thread to report the outcome
 * in a toast or in the result field.
 */
package net.eltator.forum

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class forum_ara : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forum_ara)
    }
    fun onClick_forumara(v:View){
        println("Forum aranıyor1..")

        // The request runs on a new thread to keep it off the main thread, so every view update
        // happens inside runOnUiThread.
        Thread(Runnable{
            var fn=findViewById<EditText>(R.id.edit_fname)
            var parameters= mapOf(
                "fname" to fn.text.toString()

            )
            var ret1=Utils(this@forum_ara).call_post_api2( "/forum_get_forums",parameters)
            // optJSONArray gives null when "ret" is missing or is not an array.
            var s1=ret1.optJSONArray("ret")

          runOnUiThread{

              // No array under "ret" (the string "null", or none when the request failed) is an error.
              if (s1==null) {
                  Toast.makeText(this@forum_ara, "Forum aranamadı: " + ret1.opt("error_message"), Toast.LENGTH_SHORT).show()
              } else if (s1.length()==0) {

              var sonuc=findViewById<EditText>(R.id.edit_sonuc);
              sonuc.setText("Hiçbir forum bulunamadı..")
              }else{
                  var toast = Toast.makeText(this@forum_ara, "Forum isimleri yüklendi, adet:" + s1.length().toString(), Toast.LENGTH_SHORT)
                  toast.show()
                  var ss=""
                  for (i in 0..s1.length() - 1) {
                      var j = s1.getJSONObject(i)
                      // Each name gets ".forum.example" appended on its own line, so names "a" and
                      // "b" give "a.forum.example\nb.forum.example\n".
                      ss += j.get("fname").toString()+".forum.example\n"

                  }
                  var sonuc=findViewById<EditText>(R.id.edit_sonuc);
                  sonuc.setText(ss)


              }
          }

        }).start()

    }
}
