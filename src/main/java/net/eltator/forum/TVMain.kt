/*
 * Shows a list of TV channels in a RecyclerView and lets the user reload it from several sources:
 * a local channel store through Utils, a site API, an M3U file parsed by TVM3UParser, or a saved
 * favorite group. onCreate wires the list to a TVPlaylistAdapter, asks for storage permissions and
 * then calls load_using_fav, which either shows a favorite group or goes through
 * loader_from_local_db. Each loader hands its items to adapter_update, and every one except
 * LoadFile also keeps them in yuklenen_kanallar, which later menu actions search. A timestamp
 * stored under the "sonzaman" setting decides when cached channels are dropped and fetched again.
 * Network and backup work runs on a Thread or an AsyncTask, and results come back to the UI
 * through runOnUiThread or onPostExecute.
 */
package net.eltator.forum

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.assent.Permission
import com.afollestad.assent.askForPermissions
import com.afollestad.assent.isAllGranted
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.soywiz.klock.DateFormat
import com.soywiz.klock.DateTimeTz
import com.soywiz.klock.days
import com.soywiz.klock.parse
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import kotlinx.coroutines.delay
import org.jetbrains.anko.alert
import org.jetbrains.anko.selector
import org.json.JSONArray

/**
 * Both query callbacks of this listener forward to filter, and the SearchView built in
 * onCreateOptionsMenu gets its own listener that does the same.
 */
class TVMain : AppCompatActivity() , SearchView.OnQueryTextListener {
    lateinit var mPlaylistList: RecyclerView
    lateinit var mBrowser: android.app.AlertDialog
    /**
     * Set by the loaders; the son_kanala_git menu action reads it, and lateinit throws if it is
     * read before any loader has run.
     */
    lateinit var yuklenen_kanallar: ArrayList<TVM3UItem>
    /**
     * Created in onCreate and replaced in loader_api_insert; filter uses a null value as its cue
     * to reload instead of filtering.
     */
    var mAdapterTV: TVPlaylistAdapter?=null
    var mPlaylistParams: TextView?=null
    /**
     * Set to true by the loaders, and checkNet starts a download only while it is false.
     */
    var isloaded=false
    lateinit var editor: SharedPreferences.Editor
    /**
     * Shared by loader and LoadFile, so it holds whichever stream was opened last.
     */
    var instream: InputStream? = null
    var spinner: ProgressBar? = null
    /**
     * The external storage root; dir is a fixed folder under it, and filepath is the data.m3u file
     * that DownloadFileFromUrl writes and loader reads by default.
     */
    val DEFA = Environment.getExternalStorageDirectory()
    @SuppressLint("SdCardPath")
    val dir = File(DEFA.path + "/tvlist.example")

    val filepath = File(dir.path + "/data.m3u")
    val download_url="https://support.tvlist.example/iptv.m3u"
    val download_url_kucuk="https://support.tvlist.example/kucuk.m3u"
    /**
     * One parser instance, reused by both loader and LoadFile.
     */
    val parser = TVM3UParser()
    var contactList = ArrayList<HashMap<String, String>>()
    val TAG = TVMain::class.java.simpleName

    companion object {
        @SuppressLint("SdCardPath")
        val DEFA = Environment.getExternalStorageDirectory()

    }

    /**
     * The adapter is attached before perms and load_using_fav run, because the loaders push items
     * into mAdapterTV. The permission dialogs are asynchronous, so loading does not wait for the
     * user to grant anything.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity_main)
        mPlaylistParams = findViewById<TextView>(R.id.playlist_params)
        mPlaylistList = findViewById<RecyclerView>(R.id.playlist_recycler)
        spinner = findViewById(R.id.login_progress)
        val layoutManager = LinearLayoutManager(this)
        mPlaylistList.layoutManager = layoutManager
        mAdapterTV = TVPlaylistAdapter(this)
        mPlaylistList.adapter = mAdapterTV
        perms()
        load_using_fav()
    }
    /**
     * Holds the activity itself and serves as the Context for the Utils calls.
     */
    val mContext: Context = this

    /**
     * Only logs which of four permissions are granted; it requests none of them.
     */
    fun check_perms() {
        System.out.println("------------- Checking Perms")
        if (isAllGranted(Permission.WRITE_EXTERNAL_STORAGE)) {
            System.out.println("WRITE_EXTERNAL_STORAGE OK")
        }
        if (isAllGranted(Permission.READ_EXTERNAL_STORAGE)) {
            System.out.println("READ_EXTERNAL_STORAGE OK")
        }
        if (isAllGranted(Permission.CAMERA)) {
            System.out.println("CAMERA OK")
        }
        if (isAllGranted(Permission.READ_SMS)) {
            System.out.println("READ_SMS OK")
        }
        System.out.println("------------- End Checking Perms")
    }

    /**
     * Shows one alert for each missing storage permission, so both alerts can be on screen at
     * once, and a permission is requested only after the user taps OK.
     */
    fun perms() {
        if(!isAllGranted(Permission.READ_EXTERNAL_STORAGE)) {
            alert("Please give necessary permission for TV App", "Missing Permission") {
                positiveButton(android.R.string.ok) {
                    askForPermissions(
                        Permission.READ_EXTERNAL_STORAGE
                    ) { result ->

                    }
                }
            }.show()
        }
        if(!isAllGranted(Permission.WRITE_EXTERNAL_STORAGE)) {
            alert("Please give necessary permission for TV App", "Missing Permission") {
                positiveButton(android.R.string.ok) {
                    askForPermissions(Permission.WRITE_EXTERNAL_STORAGE) { result ->
                        try {
                            // The folder is created after the write-permission result arrives,
                            // whatever that result is. A false return from mkdir is ignored, and
                            // only exceptions are logged.
                            if (!dir.exists()) {
                                dir.mkdir()
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("Dosya hatasi", e.toString())
                        }
                    }
                }
            }.show()
        }
    }

    /**
     * Starts the download only while no list has been loaded.
     */
    private fun checkNet() {
        if (!isloaded) {
            DownloadFileFromUrl().execute(download_url)
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return filter(query)
    }

    override fun onQueryTextChange(newText: String): Boolean {
        return filter(newText)
    }


    /**
     * doInBackground makes sure filepath holds a current copy of the list, and onPostExecute then
     * parses it with loader on the UI thread.
     */
    private inner class DownloadFileFromUrl : AsyncTask<String, String, String>() {

        override fun onProgressUpdate(vararg values: String?) {
        }

        /**
         * When loader throws, the file is deleted so that the next download fetches a fresh copy
         * instead of parsing the same file again.
         */
        override fun onPostExecute(file_url: String?) {
            try {
                loader()
            } catch (e: Exception) {
                Toast.makeText(
                    applicationContext,
                    "Kanallari yuklerken hata " + e, Toast.LENGTH_LONG
                ).show()
                filepath.delete()
            }
        }

        override fun doInBackground(vararg params: String?): String? {
            try {
                // The same pattern both writes and parses "sonzaman", so the two must keep
                // matching. With a one-day limit, a stamp 20 hours old keeps the file, while one
                // 25 hours old deletes it and writes a new stamp.
                val format = DateFormat("EEE, dd MMM yyyy HH:mm:ss z")
                var son = Utils(applicationContext).get_setting2("sonzaman")

                println("Okunan zaman:" + son)
                var now = DateTimeTz.nowLocal()
                // An empty setting means no stamp exists yet, so the current time is stored and
                // the existing file is kept.
                if (son == "") {
                    Utils(applicationContext).add_update_setting(
                        "sonzaman",
                        now.format(format).toString()
                    )
                } else {
                    // If the stored text does not fit the pattern, parse throws; the outer catch
                    // logs it and the download is skipped.
                    var last = format.parse(son)
                    var later = last + 1.0.days
                    // The downloaded list is dropped once it is older than a day
                    if (now > later) {
                        filepath.delete()
                        Utils(applicationContext).add_update_setting(
                            "sonzaman",
                            now.format(format).toString()
                        )
                    }
                }

                // The download runs only when the file is absent, either because it was just
                // deleted above or because it was never written.
                if (!filepath.exists()) {
                    TVUtils.instance!!.Snack(
                        this@TVMain,
                        "Loading channels...",
                        findViewById(R.id.activity_main)
                    )

                    // params[0] is the URL that was passed to execute.
                    val url = URL(params[0])
                    // read the file
                    val input = BufferedReader(InputStreamReader(url.openStream()))
                    var inputLine: String?
                    val myOutWriter = java.io.FileWriter(dir.path + "/data.m3u")
                    while (true) {
                        inputLine = input.readLine()
                        if (inputLine == null) break;
                        // readLine strips line terminators, so each line gets "\n" added back and
                        // every line ending in the file becomes "\n".
                        inputLine += "\n"
                        myOutWriter.write(inputLine)
                    }
                    myOutWriter.flush()
                    myOutWriter.close()
                    input.close()
                    android.util.Log.e("doInBackground:", "File done")
                }


            } catch (e: java.lang.Exception) {
                android.util.Log.e("doInBackground**:", "DownloadFileFromUrl " + e.message)
                e.printStackTrace()
            }
            // The result is always null, so file_url in onPostExecute is always null.
            return null
        }


    }

    /**
     * Turns each JSON object into a TVM3UItem. getString throws a JSONException if any of the six
     * keys is missing, which stops the whole insert before anything is stored.
     */
    fun loader_api_insert(arr: JSONArray) {

        println("loader_api_insert")
        // A new layout manager and adapter replace the old ones, so any filter applied to the
        // previous adapter is dropped.
        val layoutManager= LinearLayoutManager(this)
        mPlaylistList.layoutManager=layoutManager
        mAdapterTV= TVPlaylistAdapter(this)
        mPlaylistList.adapter = mAdapterTV
        val obs= ArrayList<TVM3UItem>()
        for (i in 0..arr.length()-1){
            var j=arr.getJSONObject(i)
            var ch= TVM3UItem()
            ch.itemName=j.getString("name")
            ch.itemUrl=j.getString("url")
            ch.itemIcon=j.getString("logo_url")
            ch.group=j.getString("group")
            ch.language=j.getString("language")
            ch.country=j.getString("country")
            obs.add(ch)
        }
        // The items are saved to the local channel store so that loader_from_local_db can show
        // them later without a network call.
        Utils(mContext).add_items_to_channels_list(obs)

        var obs2= Utils(this).get_favorites()
        adapter_update(obs,obs2)
        yuklenen_kanallar=obs
        isloaded = true

        try{
            // An empty or non-numeric "last_tv_position" makes parseInt throw; the empty catch
            // then leaves the list at the top.
            var i= Integer.parseInt(Utils(this).get_setting2("last_tv_position"))
            mPlaylistList.scrollToPosition(i)

        }catch(e:Exception){}
        spinner!!.visibility = View.GONE
        Toast.makeText(applicationContext,"Loaded Channels:"+obs.size.toString(),Toast.LENGTH_LONG).show()

    }
    /**
     * Shows the channel store right away. When the store is empty, it also asks the user whether
     * to fetch from the site. The selector is asynchronous, so this method goes on and shows the
     * empty list. Choosing the first option (index 0) stamps the time and calls siteden_yukle_api,
     * whose result later replaces the list through loader_api_insert.
     */
    fun loader_from_local_db() {

        val format = DateFormat("EEE, dd MMM yyyy HH:mm:ss z")
        var son = Utils(applicationContext).get_setting2("sonzaman")
        var now = DateTimeTz.nowLocal()
        var obs = Utils(mContext).get_channel_list()

        if (obs.size == 0) {
            val secenekler = listOf("Evet", "Hayır")
            selector("Kanal Listeniz Boş. Listeyi İnternetten yüklemek ister misiniz? (Bu 30sn civarı sürebilir)", secenekler) { dialogInterface, i ->
                if (i == 0) {
                    Utils(applicationContext).add_update_setting(
                            "sonzaman",
                            now.format(format).toString()
                    )
                    siteden_yukle_api()


                }
            }
        }

        // With no stamp yet, the current time is stored and the list is not treated as expired.
        if (son == "") {
            Utils(applicationContext).add_update_setting(
                    "sonzaman",
                    now.format(format).toString()
            )
        } else {
            var last = format.parse(son)
            var later = last + 2.0.days
            // The stored channel list is reloaded from the site once it is older than two days
            if (now > later) {
                println("Kanallar yeniden yükleniyor, son: ${son}, later: $later now: $now")
                // obs was read above, so this call still shows the old list. The store is emptied
                // before the asynchronous fetch, and the fetched list replaces the shown one once
                // loader_api_insert runs.
                Utils(mContext).empty_channels_list()
                siteden_yukle_api()
                // The stamp is written as soon as the fetch starts, so the next two-day check
                // counts from now whether or not the fetch succeeds.
                Utils(applicationContext).add_update_setting(
                        "sonzaman",
                        now.format(format).toString()
                )
            }
        }
        var obs2 = Utils(this).get_favorites()
        adapter_update(obs,obs2)

        yuklenen_kanallar=obs
        isloaded = true

        try{
            var i= Integer.parseInt(Utils(this).get_setting2("last_tv_position"))
            mPlaylistList.scrollToPosition(i)

        }catch(e:Exception){}
        spinner!!.visibility = View.GONE
        Toast.makeText(applicationContext,"Loaded Channels:"+obs.size.toString(),Toast.LENGTH_LONG).show()

    }

    /**
     * Parses an M3U file, by default filepath, and shows it. A non-empty start_from_channel keeps
     * items from the first exact name match onward: with names A, B, C and "B", it shows B and C,
     * and with no match the list is empty.
     */
    private fun loader(name1:String="",start_from_channel:String="") {
        var obs: ArrayList<TVM3UItem>
        val name=if(name1=="") filepath.path else name1
        instream = try {
            FileInputStream(File(name))
        } catch (e: Exception) {
            println("Unable to fetch data." + e.toString())
            Toast.makeText(
                applicationContext,
                "Unable to fetch data.", Toast.LENGTH_LONG
            ).show()
            val assetManager = this.assets
            // The bundled asset data.db is the fallback stream. If that asset cannot be opened
            // either, the IOException goes to the caller, and DownloadFileFromUrl.onPostExecute
            // catches it.
            assetManager.open("data.db")
        }

        val playlist = parser.parseFile(instream!!)
        if (start_from_channel!=""){
            var start=false
            obs=ArrayList()
            for(i in playlist.playlistItems!!) {
                if (i.itemName == start_from_channel) start = true
                if (start) obs.add(i)
            }
        }else{
            obs=playlist.playlistItems!!
        }
        var f=Utils(this).get_favorites()
        adapter_update(obs,f)

        yuklenen_kanallar=obs
        isloaded = true

        try{
            var i= Integer.parseInt(Utils(this).get_setting2("last_tv_position"))
            mPlaylistList.scrollToPosition(i)

        }catch(e:Exception){}

        // The count includes every parsed item, not only those kept after start_from_channel.
        Toast.makeText(applicationContext,"Loaded Channels:"+playlist.playlistItems!!.size.toString(),Toast.LENGTH_LONG).show()

    }
    /**
     * Inflates the menu, gives the search field a listener that forwards to filter, and, when the
     * search is closed, starts LoadFile on the path held by TVUtils.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = getMenuInflater()
        menuInflater.inflate(R.menu.main_menu, menu)
        val search = menu.findItem(R.id.app_bar_search)
        val searchView = search.getActionView() as SearchView
        searchView.setQueryHint("Search channel name")
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                println("onQueryTextSubmit:" + query)
                return filter(query)

            }

            override fun onQueryTextChange(newText: String): Boolean {
                println("onQueryTextChange:" + newText)
                return filter(newText)
            }
        })
        searchView.setOnCloseListener(object : SearchView.OnCloseListener{
            override fun onClose(): Boolean {
                // LoadFile reloads the channels from the saved favorite selection when the file
                // at TVUtils.instance.filepath cannot be opened or parsed.
                LoadFile().execute(TVUtils.instance!!.filepath.path)
                // Returning false lets SearchView carry out its default close handling.
                return false
            }
        })
        return true
    }

    /**
     * map1 becomes the POST parameters, for example {"status": "OK"} from the menu or {"country":
     * text} from siteden_yukle_api_ulke. The try covers only the code that runs before the thread
     * starts.
     */
    fun siteden_yukle_api(map1:Map<String,Any> = mapOf()) {
        try {
            spinner!!.visibility = View.VISIBLE
            TVUtils.instance!!.Snack(this, "Loading Channels. Wait about 30Sec...", findViewById(R.id.activity_main))
            Thread {

                var now = DateTimeTz.nowLocal()
                println("Kanal yüklemeye başlıyor: ${now}")
                // Runs on the worker thread; this refers to the activity, because Thread takes a
                // lambda here.
                val ret1 = Utils(this).call_post_api2("/load_channels",map1)
                now = DateTimeTz.nowLocal()
                println("Kanal yükleme bitti 1: ${now}")
                runOnUiThread {
                    Toast.makeText(this,"Siteden yükleme adım 1",Toast.LENGTH_SHORT).show()
                    // If "ret" holds no JSON array of channel objects (the string "null", or none
                    // when the request failed), the login message is shown and the spinner hidden.
                    if (ret1.optJSONArray("ret")==null) {
                        Toast.makeText(this,"Kanallar yüklenemedi, bir foruma login olunuz.",Toast.LENGTH_SHORT).show()
                        spinner!!.visibility = View.GONE
                    } else {
                        // getJSONArray cannot throw at this point, because optJSONArray has
                        // already returned a non-null array for the same key.
                        val ret=ret1.getJSONArray("ret")
                        loader_api_insert(ret)
                        now = DateTimeTz.nowLocal()
                        println("Kanal yükleme bitti2: $now")
                        Toast.makeText(applicationContext,"Kanallar yüklendi: ${ret.length()}",Toast.LENGTH_LONG).show()
                    }
                }
            }.start()

        } catch (e: Exception) {
            spinner!!.visibility = View.GONE
            Toast.makeText(applicationContext,"Kanallari yuklerken hata "+e,Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The chosen label, such as "Favori-2", is used as the setting key, and the text typed into
     * the dialog is stored as its value. The toast appears at once, before the user picks
     * anything.
     */
    fun favorilerin_ismini_degistir(){
        val secenekler = listOf("Favori-1","Favori-2","Favori-3","Favori-4","Favori-5")
        selector("Değiştirmek istediğiniz Favoriyi seçin", secenekler) { dialogInterface, i ->
            val dialog = MaterialDialog(this)
            dialog.title(text = "Favorinin Yeni Adını giriniz:")
            dialog.message(text = "")
            dialog.input(callback = { _, charSequence ->
                Utils(mContext).add_update_setting(secenekler[i], charSequence.toString())
            })
            dialog.show()
        }
        Toast.makeText(this,"Değişiklik geri girince aktif olacaktır.",Toast.LENGTH_SHORT).show()
    }

    /**
     * Utils.update_menu is applied to the menu every time it is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        println("------------->>  onPrepareOptionsMenu:")
        Utils(mContext).update_menu(menu)

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * An empty fav falls back to the saved "sonfav". "" or "all" shows the channel store; any
     * other value shows that favorite group, passed both as the items and as the favorites, with
     * fav as the active group. The choice is saved back to "sonfav" so that the next call without
     * an argument reopens it. This branch does not set isloaded.
     */
    fun load_using_fav(fav1:String=""){
        var fav=fav1
        if (fav==""){
            fav=Utils(mContext).get_setting2("sonfav")

        }
        Toast.makeText(this,"Loading Channels: $fav",Toast.LENGTH_SHORT).show()
        // For example, the favori3 menu item passes "fav-3", which takes the else branch.
        if (fav in listOf("","all")){
            Utils(mContext).add_update_setting("sonfav",fav)
            loader_from_local_db()
        }else{
            Utils(mContext).add_update_setting("sonfav",fav)
            var obs2 = Utils(this).get_favorites(fav)

            adapter_update(obs2,obs2,fav)
            yuklenen_kanallar=obs2
        }
    }



    /**
     * The text typed into the dialog is sent as the "country" parameter of the site request.
     */
    fun siteden_yukle_api_ulke(){
        val dialog = MaterialDialog(this)
        dialog.title(text = "Ülke kodu/adı giriniz:")
        dialog.message(text = "Örn: TR/USA")
        dialog.input(callback = { _, charSequence ->
            val map = mapOf("country" to charSequence.toString())
            siteden_yukle_api(map)
        })
        dialog.show()
    }

    /**
     * Every handled id returns true; unknown ids go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.url_toggle -> {
            // Flips "url_goster" between "" and "goster" and then reloads the current list.
            var saved=Utils(this).get_setting2("url_goster")
            val set=if(saved=="") "goster" else ""
            Utils(this).add_update_setting("url_goster",set)
            load_using_fav()
        }
            R.id.favorilerin_ismini_degistir ->{
                favorilerin_ismini_degistir()
            }
            R.id.favorileri_kaydet -> {
                favorileri_sisteme_kaydet()

            }
            R.id.favorileri_yukle -> { favorileri_sistemden_yukle()

            }
            R.id.favori1 ->  load_using_fav("fav-1")
            R.id.favori2 ->  load_using_fav("fav-2")
            R.id.favori3 ->  load_using_fav("fav-3")
            R.id.favori4 ->  load_using_fav("fav-4")
            R.id.favori5 ->  load_using_fav("fav-5")
            R.id.all -> load_using_fav("all")

            // After the store is cleared, loader_from_local_db finds it empty and offers to fetch
            // the list from the site.
            R.id.kanal_listesini_sil -> { Utils(mContext).empty_channels_list()
                loader_from_local_db()}
            R.id.app_bar_search -> {

                setContentView(R.layout.tv_searchable)
            }
            R.id.siteden_yukle_api_calisan -> { siteden_yukle_api(mapOf("status"  to "OK"))}
            R.id.siteden_yukle_api -> { siteden_yukle_api()}
            R.id.siteden_yukle_api_ulke -> { siteden_yukle_api_ulke()}
            // Finds the index of the channel whose itemUrl matches the saved "last_tv_url". When
            // several match, the last one wins (matches at 2 and 7 give 7), and with no match the
            // list goes to the top.
            R.id.son_kanala_git -> {
                val last_tv_url= Utils(this).get_setting2("last_tv_url")
                var pos=0
                var j=0
                for (i in yuklenen_kanallar) {
                    if (i.itemUrl==last_tv_url) pos=j
                    j++
                }
                mPlaylistList.scrollToPosition(pos)
            }
            R.id.son_pozisyona_git->{

                // Before any channel was opened no position is saved, and the list goes to the top.
                var i= Utils(this).get_setting2("last_tv_position").toIntOrNull() ?: 0
                mPlaylistList.scrollToPosition(i)

            }
            else -> return super.onOptionsItemSelected(item)

        }
        return true
    }

    /**
     * The restore runs on a worker thread, and the toast is posted back to the UI thread when it
     * finishes.
     */
    fun favorileri_sistemden_yukle() {

        Toast.makeText(this, "Favoriler sistemden yükleniyor. Bitene kadar programdan çıkmayınız", Toast.LENGTH_SHORT).show()


        Thread(Runnable {
            Utils(this@TVMain).favorileri_sistemden_yukle()
            runOnUiThread { Toast.makeText(this, "Favoriler yüklendi. Buraya yeniden girince aktif olacak.", Toast.LENGTH_SHORT).show() }
        }).start()
    }

    /**
     * The save runs on a worker thread, and the toast is posted back to the UI thread when it
     * finishes.
     */
    fun favorileri_sisteme_kaydet() {
        Toast.makeText(this, "Kanallar kaydediliyor. Bitene kadar programdan çıkmayınız", Toast.LENGTH_SHORT).show()


        Thread(Runnable {
            Utils(this@TVMain).favorileri_sisteme_kaydet()
            runOnUiThread { Toast.makeText(this, "Kanallar kaydedildi", Toast.LENGTH_SHORT).show() }
        }).start()
    }

    /**
     * An empty item list is passed on as it is. A non-empty list with empty favs gets every stored
     * favorite from Utils; LoadFile relies on this when it passes an empty list. Otherwise both
     * lists are passed through unchanged. mAdapterTV must already exist, which onCreate ensures.
     */
    fun adapter_update(items:ArrayList<TVM3UItem>,favs:ArrayList<TVM3UItem>,active_fav:String=""){
        println("adapter_update: ${mAdapterTV}")
        if (items.size==0) mAdapterTV!!.update(items, favs,active_fav)
        else if (favs.size==0) {
            val favs2=Utils(this).get_favorites()
            mAdapterTV!!.update(items, favs2,active_fav)
        }
        else mAdapterTV!!.update(items,favs,active_fav)
    }
    /**
     * Filters through the adapter's Filter when an adapter exists. Otherwise it reloads through
     * load_using_fav and returns false.
     */
    private fun filter(newText: String): Boolean {
        println("filter:" + newText)
        if (mAdapterTV != null) {
            mAdapterTV?.filter!!.filter(newText)
        } else {
            load_using_fav()
            return false
        }
        return true
    }
    /**
     * Suspends for 500 ms and does nothing else.
     */
    suspend fun refreshTitle() {
        delay(500)
    }


    /**
     * Shows the spinner, parses the file at the given path in the background and hides the spinner
     * afterwards. Unlike the other loaders, it leaves yuklenen_kanallar unchanged, so
     * son_kanala_git still searches the previous list.
     */
    inner class LoadFile : AsyncTask<String, Void, Boolean>() {

        override fun onPreExecute() {
            super.onPreExecute()
            spinner!!.visibility = View.VISIBLE
        }

        override fun onPostExecute(aBoolean: Boolean) {
            super.onPostExecute(aBoolean)
            spinner!!.visibility = View.GONE
            if (!aBoolean)
                load_using_fav()
        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {


                instream = FileInputStream(File(params[0]))
                val playlist = parser.parseFile(instream!!)
                // The adapter is updated on the UI thread, because doInBackground runs on a worker
                // thread.
                runOnUiThread { adapter_update(playlist.playlistItems!!, ArrayList()) }
                return true
            } catch (e: Exception) {
                Log.d("Google", "_loadFile: $e")
            }

            return false
        }

    }
}
