/*
 * Shows a list of forum threads or posts fetched from one API path, and its options menu opens the
 * app's other screens. onCreate picks the path from the "api" extra, or from login state when the
 * extra is absent or empty, and then calls get_network_data. That method runs the request on a
 * background thread, then on the UI thread clears result, parses the "ret" array into ThreadDto
 * items and passes them to fill_list, which binds them to the ListView. Menu entries that switch
 * feeds start a new instance of this activity with a different "api" extra instead of reloading
 * this one.
 */
package net.eltator.forum

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.assent.Permission
import com.afollestad.assent.askForPermissions
import com.afollestad.assent.isAllGranted
import java.io.File
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class AllForumsThreads : AppCompatActivity() {
    /**
     * Both stay null until fill_list first runs, so code that may run before a successful load
     * uses safe calls on them.
     */
    var adapter: ThreadListAdapter? = null
    var listView: ListView? = null
    val DEFA = Environment.getExternalStorageDirectory()
    /**
     * Folder under the external storage root; tv_channels2 creates it before starting TVMain.
     */
    private val dir : File = File(DEFA.path + "/forum.example");
    /**
     * Holds the parsed items. fill_list assigns it the list it receives, and the click listener
     * reads it when a row is tapped.
     */
    var result : ArrayList<ThreadDto> = ArrayList();
    /**
     * API path for every load; it is set once in onCreate, before the first request.
     */
    var api : String = "";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_forums_threads)

        var api1 = intent.getStringExtra("api");
        // Without a requested feed, logged-in users get their posts, others the overview
        if((api1=="") or (api1==null)) {
            if(Utils(this).is_loged_in()) api1 = "/get_forum_posts";
            else api1 = "/get_all_forum_threads";
        }
        // The fallback above replaces both a missing and an empty extra, so api1 cannot be null
        // here.
        this.api = api1!!;
        get_network_data()

        // Each pull starts a new load. isRefreshing is set to false right after the thread starts,
        // so the spinner stops before the response arrives.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener{
            get_network_data()
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
        }
    }

    /**
     * Runs the same reload as the swipe gesture.
     */
    fun onClick_all_threads(v: View?) {
        get_network_data()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main2, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Entries marked as needing login open LoginActivity and return false when the user is logged
     * out. All other paths fall through to the super call at the end.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about -> {
                startActivity<About>()
            }
            R.id.action_feedback -> {
                startActivity<Feedback>()
            }
            R.id.action_usercp -> {
                if(Utils(this).is_loged_in() ) {
                    startActivity<MenuActivity>()
                } else {
                    startActivity<LoginActivity>()
                }
            }
            R.id.action_hazirforum_satinal -> {
                if(Utils(this).is_loged_in() ) {
                    startActivity<HazirforumSatinal>()
                } else {
                    startActivity<LoginActivity>()
                    return false
                }
            }
            R.id.action_forumara -> {
                startActivity<forum_ara>()
            }
            R.id.action_newthread -> {
                if(Utils(this).is_loged_in() ) {
                    startActivity<NewThread>()
                } else {
                    startActivity<LoginActivity>()
                    return false
                }
            }
            R.id.action_threads -> {
                // The extra is read in onCreate of the new instance, so the new screen requests
                // this path instead of using the login-based fallback.
                startActivity<AllForumsThreads>("api" to "/get_forum_threads")
            }
            R.id.action_posts -> {
                startActivity<AllForumsThreads>("api" to "/get_forum_posts")
            }
            R.id.action_genelbakis -> {
                startActivity<AllForumsThreads>("api" to "/get_all_forum_threads")
            }
            R.id.action_genelbakis2 -> {
                startActivity<AllForumsThreads>("api" to "/get_all_forum_threads2")
            }
            R.id.action_logout -> {
                // Logout runs first; the new instance then gets the overview path explicitly, so
                // its onCreate fallback is not used.
                Utils(this).logout()
                startActivity<AllForumsThreads>("api" to "/get_all_forum_threads")
            }
            R.id.action_tv -> {
                tv_channels()
            }
            R.id.action_shop_items -> {
                if(Utils(this).is_loged_in() ) {
                    startActivity<ShopItems>()
                } else {
                    startActivity<LoginActivity>()
                    return false
                }
            }
            R.id.action_forum_askidan_al -> {
                if(Utils(this).is_loged_in() ) {
                    startActivity<AskidakiForumDuzelt>()
                } else {
                    startActivity<LoginActivity>()
                    return false
                }
            }
            R.id.action_login -> {
                startActivity<LoginActivity>()
            }
            R.id.action_forum_restore -> {
                if(Utils(this).is_loged_in() ) {
                    startActivity<RestoreForum>()
                } else {
                    startActivity<LoginActivity>()
                    return false
                }
            }
            R.id.action_spgonder -> {
                if(Utils(this).is_loged_in() ) {
                    startActivity<SpGonder>()
                } else {
                    startActivity<LoginActivity>()
                    return false
                }
            }
            R.id.action_reklam_ekle -> {
                if(Utils(this).is_loged_in() ) {
                    startActivity<ReklamEkle>()
                } else {
                    startActivity<LoginActivity>()
                    return false
                }
            }
            R.id.action_forum_rename -> {
                if(Utils(this).is_loged_in() ) {
                    startActivity<RenameForum>()
                } else {
                    startActivity<LoginActivity>()
                    return false
                }
            }
            R.id.action_ftp_ekle -> {
                if(Utils(this).is_loged_in() ) {
                    startActivity<FtpEkle>()
                } else {
                    startActivity<LoginActivity>()
                    return false
                }
            }
            R.id.action_nick_rename -> {
                if(Utils(this).is_loged_in() ) {
                    startActivity<RenameNick>()
                } else {
                    startActivity<LoginActivity>()
                    return false
                }
            }
            R.id.action_paylas -> {
                programi_paylas()
            }
            R.id.action_download -> {
                download_prog()
            }
            R.id.action_destekforumu_posts -> {
                startActivity<AllForumsThreads>("api" to "/get_forum_posts_destek")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends fixed share text as text/plain through the system chooser, so the user picks the
     * target app.
     */
    fun programi_paylas() {
        var i = Intent();
        val txt = "\n\nforum.example Android programını size tavsiye ediyorum. indirmek için tıklayınız: http://forum.example/download/Forum_Programi.apk \n\nBilgi için: https://destek.forum.example/showthread.php?tid=98074 \n\n"
        i.action = (Intent.ACTION_SEND)
        i.putExtra(Intent.EXTRA_TEXT, txt);
        i.type = ("text/plain");
        startActivity(Intent.createChooser(i, "Share To:"));
    }

    /**
     * Only prints one line to standard output for each of the four permissions that is already
     * granted; it requests nothing.
     */
    fun check_perms() {
        println("------------- Checking Perms")
        if (isAllGranted(Permission.WRITE_EXTERNAL_STORAGE)) {
            println("WRITE_EXTERNAL_STORAGE OK")
        }
        if (isAllGranted(Permission.READ_EXTERNAL_STORAGE)) {
            println("READ_EXTERNAL_STORAGE OK")
        }
        if (isAllGranted(Permission.CAMERA)) {
            println("CAMERA OK")
        }
        if (isAllGranted(Permission.READ_SMS)) {
            println("READ_SMS OK")
        }

        println("------------- End Checking Perms")
    }
    /**
     * If read access is missing, an alert offers to request it; its grant callback does nothing
     * more. Write access is checked next. If it is missing, a second alert requests it and calls
     * tv_channels2 from the callback. If it is granted, tv_channels2 runs at once. With both
     * missing, two alerts are shown.
     */
    fun tv_channels() {
        if (!isAllGranted(Permission.READ_EXTERNAL_STORAGE)) {
            alert("Please give necessary permission for TV App", "Missing Permission") {
                positiveButton(android.R.string.ok) {
                    askForPermissions(Permission.READ_EXTERNAL_STORAGE) { }
                }
            }.show()
        }
        if (!isAllGranted(Permission.WRITE_EXTERNAL_STORAGE)) {
            alert("Please give necessary permission for TV App", "Missing Permission") {
                positiveButton(android.R.string.ok) {
                    askForPermissions(Permission.WRITE_EXTERNAL_STORAGE) {
                        // Exceptions from creating the folder or starting TVMain are logged, not
                        // shown to the user.
                        try {
                            tv_channels2()
                        } catch (e: Exception) {
                            Log.e("Dosya hatasi", e.toString())
                        }
                    }
                }
            }.show()

        } else {
            tv_channels2()
        }
    }

    /**
     * Checks write access again because the permission callback reaches here whether or not the
     * user granted it. If access was denied, nothing happens.
     */
    fun tv_channels2() {
        if (isAllGranted(Permission.WRITE_EXTERNAL_STORAGE)) {
            if (!dir.exists()) {
                // mkdir creates only the last folder, which is enough here because the parent is
                // the storage root.
                dir.mkdir()
            }
            startActivity<TVMain>()
        }
    }

    /**
     * Nothing is downloaded until the user confirms the dialog.
     */
    fun download_prog() {
        alert("Download başlayacak, Bitince, indirdiğiniz dosyayı kurabilirsiniz. Yazma hakkını vermeniz gerekebilir.", "Download") {
            positiveButton(android.R.string.ok) {
                download_prog2()
            }
        }.show()
    }

    /**
     * Opens the link with ACTION_VIEW, so whichever app handles the URL carries out the download.
     */
    fun download_prog2() {
        var url = "https://forum.example/download/Forum_Programi.apk";
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * The request runs on a plain Thread, and every change to the list and the UI happens inside
     * runOnUiThread. Each call starts its own thread, so overlapping calls each clear and refill
     * result in the order their responses arrive.
     */
    fun get_network_data() {
        Thread() {
            var response : JSONObject = Utils(this).call_post_api2(this.api)
            runOnUiThread {
                // After the first load, result is the same list the adapter holds, because
                // fill_list receives result itself. Clearing it empties the adapter's data too, so
                // the adapter is told at once.
                result.clear();
                adapter?.notifyDataSetChanged()

                // Failure is "ret" holding no array: the text "null", or no "ret" at all when the
                // request failed. In that case the list stays cleared and fill_list is not called.
                if (response.optJSONArray("ret") == null) {
                    // opt returns null when "error_message" is absent, and the concatenation then
                    // shows the text "null".
                    var toast = Toast.makeText(this, "Konular yüklenemedi: " + response.opt("error_message")+" (Logout/Login Olmayı deneyin)", Toast.LENGTH_SHORT);
                    toast.show()
                } else {
                    val arr = response.getJSONArray("ret")
                    if(arr.length()==0) {
                        var toast = Toast.makeText(this, "Hiç forum konusu yok, ilginç !", Toast.LENGTH_SHORT);
                        toast.show()
                    } else {
                        var toast = Toast.makeText(this, "Forum konuları yüklendi", Toast.LENGTH_SHORT);
                        toast.show()
                    }
                    // When the array is empty the range is 0..-1, so the loop does not run.
                    // fill_list is still called, with an empty list.
                    for (i in 0..arr.length()-1) {
                        val obj = arr.getJSONObject(i)
                        // All nine keys must be present, and the four id fields must hold integer
                        // text (12 or "12"), because get and parseInt throw otherwise. Nothing in
                        // this block catches that.
                        val fid = Integer.parseInt(obj.get("fid").toString());
                        val tid = Integer.parseInt(obj.get("tid").toString());
                        val pid = Integer.parseInt(obj.get("pid").toString());
                        val fname = obj.get("fname").toString();
                        val konu = obj.get("konu").toString();
                        val url = obj.get("url").toString();
                        val uid = Integer.parseInt(obj.get("uid").toString());
                        val username = obj.get("username").toString();
                        val avatar = obj.get("avatar").toString();
                        // Arguments are passed in the order fid, tid, pid, fname, konu, url, uid,
                        // username, avatar.
                        var item : ThreadDto = ThreadDto(fid, tid, pid, fname, konu, url, uid, username, avatar);
                        result.add(item)

                    }
                    fill_list(result)
                }

            }

        }.start()
    }

    /**
     * Each call builds a new adapter and attaches a new click listener, so the list shows res from
     * the first row down.
     */
    fun fill_list(res : ArrayList<ThreadDto>) {
        result = res
        listView = findViewById(R.id.listView);
        adapter = ThreadListAdapter(this, res);
        listView?.setAdapter(adapter);
        adapter?.notifyDataSetChanged()
        // The listener reads result when the row is tapped, not when it is attached. For example,
        // tapping position 2 sends result[2].url as the "url" extra to BrowserActivity.
        listView?.setOnItemClickListener { _, _, position, _ ->
           try {
               var url = result.get(position).url
               startActivity<BrowserActivity>("url" to url);
           } catch (ex : Exception) {
               alert("Bir hata olustu: "+ex, "Bir hata olustu:") {
                   positiveButton(android.R.string.ok) {

                   }
               }.show()
           }

        }

    }

}
