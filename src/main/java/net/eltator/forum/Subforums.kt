package net.eltator.forum

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

// Picks one subforum of the logged-in forum for NewThread, with its real id (fid).
class Subforums : AppCompatActivity() {
    var result = arrayListOf<ForumDto>()
    var listView: ListView? = null
    var adapter: ForumListAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forumlar)
        get_data();
    }

    fun get_data(){
        val thread = Thread(Runnable {
            val ret: JSONObject
            ret = Utils(this@Subforums).call_post_api2("/get_subforums");
            result.clear();
            runOnUiThread(Runnable {
                if(ret.get("ret") == "null"){
                    val toast = Toast.makeText(this@Subforums, "Alt forumlar yüklenemedi", Toast.LENGTH_SHORT)
                    toast.show()
                    return@Runnable;
                }
                var jresult: JSONArray;
                jresult = ret.getJSONArray("ret");
                if(jresult.length() == 0){
                    val toast = Toast.makeText(this@Subforums, "Hiç alt forum yok", Toast.LENGTH_SHORT)
                    toast.show()
                }
                for (i in 0..(jresult.length() - 1)) {
                    val json = jresult.getJSONObject(i)
                    var tut = ForumDto(json.getInt("fid"),json.getString("name"),"");
                    result.add(tut)
                }
                fill_list(result)
            });
        })
        thread.start();
    }
    fun fill_list(res:ArrayList<ForumDto>){
        result = res
        listView = findViewById(R.id.listView)
        adapter = ForumListAdapter(this@Subforums,res)
        listView?.setAdapter(adapter)
        adapter?.notifyDataSetChanged()
        listView?.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            val returnIntent = Intent()
            returnIntent.putExtra("id", result[position].id);
            returnIntent.putExtra("name", result[position].name);
            returnIntent.putExtra("description", result[position].description);
            setResult(RESULT_OK, returnIntent)
            finish()
        })
    }
}
