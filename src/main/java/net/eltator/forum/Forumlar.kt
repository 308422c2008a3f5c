/*
 * Fetches the forum list from "/get_forumlar" on a worker thread and shows it in a ListView.
 * Tapping a row returns that forum's id, name and description to the caller and closes the screen.
 * get_data clears the shared result list on the worker thread, and the UI-thread callback refills
 * it and hands it to fill_list. The class and get_data are open, so a subclass can change how the
 * list is loaded.
 */
package net.eltator.forum

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

open class Forumlar : AppCompatActivity() {
    var result = arrayListOf<ForumDto>()
    var listView: ListView? = null
    var adapter: ForumListAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forumlar)
        get_data();
    }

    open fun get_data(){
        val thread = Thread(Runnable {
            val ret = Utils(this@Forumlar).call_post_api2("/get_forumlar");
            // The list is emptied before the UI callback appends, so repeated loads do not
            // duplicate entries.
            result.clear();
            runOnUiThread(Runnable {
                //preparing list
                if(ret.optJSONArray("ret") == null){
                    // optJSONArray yields null both when "ret" is absent and when it is not an
                    // array, so either case ends here with no list shown.
                    val toast = Toast.makeText(this@Forumlar, "Forumlar yüklenemedi", Toast.LENGTH_SHORT)
                    toast.show()
                    return@Runnable;
                }
                val jresult = ret.getJSONArray("ret");
                if(jresult.length() == 0){
                    val toast = Toast.makeText(this@Forumlar, "Hiç forum yok, ilginç !", Toast.LENGTH_SHORT)
                    toast.show()
                }
                else{
                    val toast = Toast.makeText(this@Forumlar, "Forumlar yüklendi", Toast.LENGTH_SHORT)
                    toast.show()
                }
                // With zero entries the range 0..-1 is empty, and an empty list is still bound.
                for (i in 0..(jresult.length() - 1)) {
                    val json = jresult.getJSONObject(i)
                    println(json)
                    // Only "fname" is read, so every forum built here has id 0 and an empty
                    // description.
                    var tut = ForumDto(0,json.get("fname").toString(),"");
                    result.add(tut)
                }
                fill_list(result)
            });
        })
        thread.start();
    }
    fun fill_list(res:ArrayList<ForumDto>){
        // When called from get_data, res is the same list object as result.
        result = res
        listView = findViewById(R.id.listView)
        adapter = ForumListAdapter(this@Forumlar,res)
        listView?.setAdapter(adapter)
        adapter?.notifyDataSetChanged()
        listView?.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            // on selecting a single listview row
            val returnIntent = Intent()
            // Extras come from the tapped position in result. For lists built by get_data, the id
            // is 0 and the description is empty.
            returnIntent.putExtra("id", result[position].id);
            returnIntent.putExtra("name", result[position].name);
            returnIntent.putExtra("description", result[position].description);
            setResult(RESULT_OK, returnIntent)
            finish()
        })
    }
}
