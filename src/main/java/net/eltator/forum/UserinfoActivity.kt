/*
 * Shows one forum user's profile. The name, forum and avatar passed in the launching intent appear
 * at once, then a background thread fetches the rest of the record by username and fills the text
 * views on the UI thread. Swiping on the avatar moves pid up or down and fetches that record by
 * pid, refilling the same views; oldpid keeps the previous pid so a lookup that finds nothing can
 * restore it. Both paths load avatars with Picasso and retry with .jpg in place of .png when
 * loading fails.
 */
package net.eltator.forum

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import org.jetbrains.anko.startActivity
import org.json.JSONArray

class UserinfoActivity : AppCompatActivity() {

    val DEBUG_TAG = "UserinfoActivity:"

    /**
     * Current pid. Swipes change it before the request, and a lookup that finds no record puts it
     * back from oldpid.
     */
    var pid: Int = 0
    /**
     * pid from before the latest swipe, restored when that swipe's lookup returns an empty array.
     */
    var oldpid = 0
    /**
     * Forum label: it forms the host fname2.forums.example for avatar URLs and the forum text
     * view, and it is sent with every API request.
     */
    var fname2 = ""
    var username = ""
    var avatarurl = ""
    var subject = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_userinfo)

        // These extras are read before load_user runs, because load_user displays them before any
        // request is made. pid falls back to 0 when the intent has none.
        avatarurl = intent.getStringExtra("avatarurl")
        pid = intent.getIntExtra("pid", 0)
        oldpid = pid
        fname2 = intent.getStringExtra("fname2")
        username = intent.getStringExtra("username")
        subject = intent.getStringExtra("subject")

        load_user()

        // Swiping on the avatar browses to the user of the next or previous pid
        findViewById<ImageView>(R.id.avatar)
                .setOnTouchListener(object : OnSwipeTouchListener() {
                    override fun onSwipeRight() {
                        load_prev_user()
                    }

                    override fun onSwipeLeft() {
                        load_next_user()
                    }
                })

    }

    /**
     * oldpid is saved before the change so that call_api can undo it. For example, pid 7 becomes
     * 8, and if pid 8 has no record, pid goes back to 7.
     */
    fun load_next_user() {
        Log.e("ViewSwipe", "Left, loading next user")
        oldpid = pid
        pid += 1
        call_api("/get_pid_info")
    }

    fun load_prev_user() {
        Log.e("ViewSwipe", "Right, loading prev user")
        oldpid = pid
        pid -= 1
        call_api("/get_pid_info")
    }

    /**
     * Sends the POST on a worker thread and hands the parsed result to runOnUiThread, because
     * views may only be changed on the main thread. Unlike load_user, it looks the user up by pid
     * and also reloads the avatar.
     */
    fun call_api(api: String) {
        Thread(Runnable {
            var params = mapOf(
                    "pid" to pid.toString(),
                    "fname2" to fname2
            )

            var ret1 = Utils(this).call_post_api2(api, params)
            runOnUiThread {
                try {
                    // No array (a failed lookup) counts as an empty result
                    val ret = ret1.optJSONArray("ret") ?: JSONArray()
                    if (ret.length() == 0) {
                        Toast.makeText(this, "User bilgisi alinamadi", Toast.LENGTH_SHORT).show()
                        // Restores pid so that the next swipe continues from the user still shown
                        // on screen.
                        pid = oldpid
                    }
                    else {
                        val user = ret.getJSONObject(0)

                        // Bare forum root. avatarurl equals it only when the record's avatar path
                        // adds nothing to it, and then the default drawable is shown instead of a
                        // download.
                        val fname_url = "http://" + fname2 + ".forums.example/"
                        // This local shadows the username field, so the field keeps the name from
                        // the intent.
                        val username =  user.get("username").toString()
                        avatarurl = "http://" + fname2 + ".forums.example/" +  user.get("avatar").toString()
                        if(avatarurl != fname_url)
                            run {
                                System.out.println("UserinfoA(get_pid) User:" + username + "        Loading image:" + avatarurl)
                                Picasso.get().load(avatarurl).placeholder(R.drawable.user).into(findViewById<ImageView>(R.id.avatar), object:
                                    // Falls back to a .jpg avatar when the .png one fails
                                    Callback {
                                    override fun onSuccess() {}

                                    // The retry loads the same URL with .png replaced by .jpg and
                                    // has no callback, so a second failure leaves the placeholder
                                    // in place.
                                    override fun onError(e: Exception) {
                                        println("UserinfoA(get_pid) User:" + username + " ======== > Loading alternate image: " + avatarurl.replace(".png", ".jpg"))
                                        Picasso.get().load(avatarurl.replace(".png", ".jpg")).placeholder(R.drawable.user).into(findViewById<ImageView>(R.id.avatar))
                                    }
                                })
                            }
                        else
                            findViewById<ImageView>(R.id.avatar).setImageResource(R.drawable.user)




                        var txtu = findViewById<TextView>(R.id.txt_username)
                        // txt_username is set again below with the user title appended.
                        txtu.text = user.get("username").toString()
                        var txtf = findViewById<TextView>(R.id.txt_fname)
                        txtf.text = fname2 + ".forums.example"

                        var txt: TextView
                        txt = findViewById(R.id.txt_sanalpara)
                        txt.text = user.get("newpoints").toString()
                        txt = findViewById(R.id.txt_sanalpara2)
                        // Divides newpoints by 25 as a float, so 500 shows as 20.0. A value that
                        // is not numeric throws NumberFormatException, which the catch below
                        // handles.
                        txt.text = (user.get("newpoints").toString().toFloat() / 25).toString()
                        txt = findViewById(R.id.txt_aldigi_tesekkur)
                        txt.text = user.get("thxcount").toString()
                        txt = findViewById(R.id.txt_verdigi_tesekkur)
                        txt.text = user.get("thx").toString()
                        txt = findViewById(R.id.txt_konu_sayisi)
                        txt.text = user.get("threadnum").toString()
                        txt = findViewById(R.id.txt_yorum_sayisi)
                        txt.text = user.get("postnum").toString()
                        txt = findViewById(R.id.txt_username)
                        txt.text = user.get("username").toString() + " (" + user.get("usertitle").toString() + ")"
                        txt = findViewById(R.id.txt_rep)
                        txt.text = user.get("reputation").toString()
                        txt = findViewById(R.id.txt_sonziyaret)
                        // The T between the date and the time becomes a space.
                        txt.text = user.get("lastactive").toString().replace("T", " ")

                        // These listeners capture this record's username, so they are replaced on
                        // every successful load and always target the user on screen.
                        findViewById<ImageView>(R.id.image_message).setOnClickListener {
                            startActivity<MesajYaz>("kime" to user.get("username").toString())
                        }

                        findViewById<ImageView>(R.id.image_money).setOnClickListener {
                            // The amount is passed as the string "20", not as a number.
                            startActivity<SpGonder>("kime" to user.get("username").toString(), "miktar" to "20")
                        }

                    }

                } catch (ex: Exception) {
                    // A missing key (get throws JSONException) or a bad number ends up here. Views
                    // filled before the failing field keep their new values.
                    Log.e("Forum", "exception", ex)
                    Toast.makeText(this, "Veri Okunamadı. Bazı User bilgileri (Newpoints, thx v.b.) eksik olabilir. Bu forum sahibiyle iletişime geçin.", Toast.LENGTH_SHORT).show()

                }
            }
        }).start()

    }


    /**
     * Runs once from onCreate. It shows the intent's name, forum and avatar at once, then fetches
     * the record by username; it never changes pid.
     */
    fun load_user() {

        var txt = findViewById<TextView>(R.id.txt_username)
        txt.text = username
        var txtf = findViewById<TextView>(R.id.txt_fname)
        txtf.text = fname2 + ".forums.example"

        println("UserinfoA (load_user) User:" + username + "        Loading avatar:" + avatarurl)
        Picasso.get().load(avatarurl).placeholder(R.drawable.user).into(findViewById<ImageView>(R.id.avatar), object:
            // Falls back to a .jpg avatar when the .png one fails
            Callback {
            override fun onSuccess() {}

            override fun onError(e: Exception) {
                println("UserinfoA (load_user) User:" + username + " ======> Loading alternate image: " + avatarurl.replace(".png", ".jpg"))
                Picasso.get().load(avatarurl.replace(".png", ".jpg")).placeholder(R.drawable.user).into(findViewById<ImageView>(R.id.avatar))
            }
        })

        Thread(Runnable {
            var params = mapOf(
                    "username2" to username,
                    "fname2" to fname2
            )
            var ret1 = Utils(this).call_post_api2("/forum_get_userinfo3", params)
            runOnUiThread {
                try {
                    // getJSONArray throws when "ret" is absent, so here a failed lookup shows the
                    // catch toast rather than the empty-result toast that call_api shows.
                    val ret = ret1.getJSONArray("ret")
                    if (ret.length() == 0)
                        Toast.makeText(this, "User bilgisi alinamadi", Toast.LENGTH_SHORT).show()
                    else {
                        val user = ret.getJSONObject(0)



                        var txt: TextView
                        txt = findViewById(R.id.txt_sanalpara)
                        txt.text = user.get("newpoints").toString()
                        txt = findViewById(R.id.txt_sanalpara2)
                        // The same division by 25 as in call_api.
                        txt.text = (user.get("newpoints").toString().toFloat() / 25).toString()
                        txt = findViewById(R.id.txt_aldigi_tesekkur)
                        txt.text = user.get("thxcount").toString()
                        txt = findViewById(R.id.txt_verdigi_tesekkur)
                        txt.text = user.get("thx").toString()
                        txt = findViewById(R.id.txt_konu_sayisi)
                        txt.text = user.get("threadnum").toString()
                        txt = findViewById(R.id.txt_yorum_sayisi)
                        txt.text = user.get("postnum").toString()
                        txt = findViewById(R.id.txt_username)
                        txt.text = user.get("username").toString() + " (" + user.get("usertitle").toString() + ")"
                        txt = findViewById(R.id.txt_rep)
                        txt.text = user.get("reputation").toString()
                        txt = findViewById(R.id.txt_sonziyaret)
                        txt.text = user.get("lastactive").toString().replace("T", " ")

                        // Bound only after a successful fetch, so before that the message and
                        // money buttons do nothing.
                        findViewById<ImageView>(R.id.image_message).setOnClickListener {
                            startActivity<MesajYaz>("kime" to user.get("username").toString())
                        }

                        findViewById<ImageView>(R.id.image_money).setOnClickListener {
                            startActivity<SpGonder>("kime" to user.get("username").toString(), "miktar" to "20")
                        }

                    }

                } catch (ex: Exception) {
                    Log.e("Forum", "exception", ex)
                    Toast.makeText(this, "Veri Okunamadı. Bazı User bilgileri (Newpoints, thx v.b.) eksik olabilir. Bu forum sahibiyle iletişime geçin.", Toast.LENGTH_SHORT).show()

                }
            }
        }).start()
    }
}
