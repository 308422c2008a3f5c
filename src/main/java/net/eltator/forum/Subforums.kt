package net.eltator.forum

import android.widget.Toast

// Picks one subforum of the logged-in forum for NewThread, with its real id (fid). The list and
// the pick are Forumlar's; only the load differs.
class Subforums : Forumlar() {
    override fun get_data(){
        val thread = Thread(Runnable {
            val ret = Utils(this@Subforums).call_post_api2("/get_subforums");
            result.clear();
            runOnUiThread(Runnable {
                if(ret.optJSONArray("ret") == null){
                    val toast = Toast.makeText(this@Subforums, "Alt forumlar yüklenemedi", Toast.LENGTH_SHORT)
                    toast.show()
                    return@Runnable;
                }
                val jresult = ret.getJSONArray("ret");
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
}
