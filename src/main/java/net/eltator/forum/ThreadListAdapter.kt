/*
 * Binds a list of ThreadDto items to reusable rows and wires each row's buttons to reply, share,
 * repost, star and user-profile actions. getView keeps a ViewHolder in each row's tag so a
 * recycled row skips the view lookups. It sets the row's text, avatar and listeners anew on every
 * bind. Reply and repost run call_post_api2 on new threads and return to the UI thread with
 * runOnUiThread for their toasts. starred_pids is shared by getView and star_ekle, so a star set
 * on one item stays shown only on that item's rows.
 */
package net.eltator.forum

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.util.concurrent.ArrayBlockingQueue

import org.jetbrains.anko.startActivity

/**
 * items is read directly by position, so getCount, getItem and getView all follow whatever the
 * list holds at call time.
 */
class ThreadListAdapter(private var activity: Activity, private var items: ArrayList<ThreadDto>
) : BaseAdapter() {

    // pids starred in this list, so a recycled row shows the star of its own item
    val starred_pids = HashSet<Int>()

    /**
     * Every listener is set again on each bind, so a recycled row acts on its current item and not
     * on the one it showed before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The logged-in forum name is read on every bind and compared with item.fname below to
        // show or hide reply.
        val fname = Utils(activity).get_setting2("fname")
        var view: View?
        val vh: ViewHolder
        if (convertView == null) {
            val vi = activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            view = vi.inflate(R.layout.thread_list_row, null)
            vh = ViewHolder(view)
            // The holder stored here is what the else branch casts back, so every row this adapter
            // creates carries a ViewHolder tag.
            view?.tag = vh
        } else {
            view = convertView
            vh = view.tag as ViewHolder
        }


        val item = items[position]

        vh.txtKonu?.text  = item.konu
        // For example, fname "abc" shows as "abc.forumhost.example".
        vh.txtUrl?.text = item.fname + ".forumhost.example"
        vh.txt_uid?.text = item.username

        val imagePath = item.avatar
        // An empty avatar path skips Picasso entirely for this row.
        if (imagePath != "") {
            Picasso.get()
                .load(imagePath)
                .placeholder(R.drawable.user)
                .into(vh.avatar, object : Callback {
                    override fun onSuccess() {
                    }
                    // The retry is made once: the second load has no callback, so a failed .jpg
                    // load stops there. For example, ".../u1.png" is retried as ".../u1.jpg"; a
                    // path without ".png" is retried unchanged.
                    override fun onError(e: java.lang.Exception?) {

                        // retry with the .jpg variant of the avatar
                        System.out.println("ThreadListAdapter:"+item.username
                                +" ---------> Loading alternate image: "+  item.avatar.replace(".png", ".jpg") )

                        Picasso.get().load(
                            item.avatar.replace(".png", ".jpg")
                        )
                            .placeholder(R.drawable.user).into(vh.avatar)

                    }
                })
        }
        vh.reply?.setOnClickListener {
            reply(item)
        }
        vh.share?.setOnClickListener {
            share(item)
        }
        vh.rt?.setOnClickListener {
            yeniden_paylas(item)
        }
        // The star comes from starred_pids and is set on every bind, so a recycled row does not
        // keep the star of the item it showed before.
        vh.star?.setImageResource(if (item.pid in starred_pids) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
        vh.star?.setOnClickListener {
            star_ekle(item,vh)
        }
        vh.txt_uid?.setOnClickListener {
            kull_goster(item)
        }
        vh.avatar?.setOnClickListener {
            kull_goster(item)
        }
        // Reply is shown only on threads of the forum the user is logged into; reply() checks the
        // same condition again.
        if (fname!=item.fname){
            vh.reply?.visibility = View.GONE
        }else{
            vh.reply?.visibility = View.VISIBLE
        }
        return view as View
    }

    fun reply(item:ThreadDto){
        val fname = Utils(activity).get_setting2("fname")
        // This check guards calls that do not come through a visible reply button.
        if (fname != item.fname) {

            val toast = Toast.makeText(activity, "Bu foruma giriş yapmamışsınız.. ", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        val dialog = MaterialDialog(activity)

// Define the required dialog properties
        dialog.title(text = "Konuya Cevap:")
        dialog.message(text = "")
        // The lambda runs only on the positive button; the post is sent from a new thread, not
        // from the dialog's thread.
        dialog.input { dialog, text ->
            // This block will be executed when the user presses the positive button
            Thread(Runnable {

                // The subject gets a "Re:" prefix, so "Merhaba" is sent as "Re:Merhaba".
                val detailsMap = mapOf(
                    "fid" to item.fid,
                    "tid" to item.tid,
                    "konu" to "Re:" + item.konu,
                    "icerik" to text.toString()
                )

                val result1 = Utils(activity).call_post_api2("/new_post", detailsMap)
                activity.runOnUiThread(java.lang.Runnable {
                    val r1 = result1.opt("ret")
                    // Only a Boolean true counts as success; a missing ret (opt gives null) or any
                    // other value shows the error toast.
                    if (r1 != true) {
                        val toast = Toast.makeText(activity, "Konu Gonderilemedi:"+result1.opt("error_message"), Toast.LENGTH_SHORT)
                        toast.show()
                    }else{
                        val toast = Toast.makeText(activity, "Konu Gonderildi", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                })
            }).start()
        }
        dialog.show()
    }
    /**
     * Opens the system chooser with the text as a plain-text ACTION_SEND.
     */
    fun share_txt(txt:String){
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, txt)
        shareIntent.type = "text/plain"
        activity.startActivity(Intent.createChooser(shareIntent, "Share To:"))
    }
    fun share(item: ThreadDto){
        val txt = "\n\nforumhost.example Forumlarından bu konuya bir göz atın: http://"+item.fname+".forumhost.example/showthread.php?tid="+item.tid+"&pid="+item.pid+"   \n\n"+item.konu+"\n"
        share_txt(txt)
    }
    fun yeniden_paylas(item: ThreadDto){
        // The whole flow runs on a worker thread, since it blocks on secim.take() until the dialog
        // answers and must not block the UI thread.
        Thread(Runnable {
            // The list starts with a blank entry; picking it puts "" in the queue, which ends the
            // share just as a cancel does.
            var secenekler =  listOf<String>("")
            val result1 = Utils(activity).call_post_api2("/get_subforums")
            // If ret is not an array, no selector is shown and the thread ends without a message.
            if (result1.optJSONArray("ret")!=null){
                var r1 = result1.getJSONArray("ret")
                // Names are appended after the blank entry, so two subforums give ["", "A", "B"],
                // and dialog index i reads secenekler[i] directly.
                for (i in 0..r1.length()-1){
                    val api_output_obj = r1.getJSONObject(i)
                    secenekler += api_output_obj.getString("name")
                }
                // Each share waits on its own queue, which gets the picked name, or "" when the
                // blank entry is picked or the selector is dismissed. Then the share ends.
                val secim = ArrayBlockingQueue<String>(1)
                activity.runOnUiThread(Runnable {
                    // show selector
                    AlertDialog.Builder(activity).setTitle("Kaydedilecek subforum seçiniz")
                        .setItems(secenekler.toTypedArray()) { dialogInterface, i -> secim.put(secenekler[i]) }
                        .setOnCancelListener { secim.put("") }.show()
                })
                // wait here
                val subfname = secim.take()
                if (subfname == "") return@Runnable
                val detailsMap = mapOf(
                    "fname1" to item.fname,
                    "tid" to item.tid,
                    "pid" to item.pid,
                    "subfname" to subfname
                )

                val result2 = Utils(activity).call_post_api2("/post_yeniden_paylas", detailsMap)
                activity.runOnUiThread(java.lang.Runnable {
                    val r1_1 = result2.opt("ret")
                    // Only the string "null", or no ret when the request failed, counts as
                    // failure here; any other ret value is treated as success.
                    if (r1_1 == "null" || r1_1 == null) {
                        val toast = Toast.makeText(activity, "Paylaşım yapılamadı:"+result2.opt("error_message"), Toast.LENGTH_SHORT)
                        toast.show()
                    }else{
                        val toast = Toast.makeText(activity, "Paylaşım yapıldı", Toast.LENGTH_SHORT)
                        toast.show()
                        // A ret longer than 10 characters is also passed to the share chooser as
                        // text.
                        if (r1_1.toString().length>10){
                            val toast = Toast.makeText(activity, "admin islemi...", Toast.LENGTH_SHORT)
                            toast.show()
                            share_txt(r1_1.toString())
                        }
                    }
                })
            }
        }).start()


    }
    /**
     * Opens UserinfoActivity through Anko with the avatar, username, forum name, pid and subject
     * of the item as extras.
     */
    fun kull_goster(item: ThreadDto){
        System.out.println("--------------> Kullanici gosteriliyor:")
        System.out.println(item)
        activity.startActivity<UserinfoActivity>("avatarurl" to item.avatar , "username" to item.username , "fname2" to item.fname,"pid" to item.pid,"subject" to item.konu )

    }
    /**
     * The star is marked as soon as do_thank is called; its result is not read. The pid is added
     * to starred_pids so later binds of this item keep the filled star.
     */
    fun star_ekle(item: ThreadDto, vh:ViewHolder){
        val toast = Toast.makeText(activity, "Star/Teşekkür Ekleniyor: "+item.tid +","+item.pid, Toast.LENGTH_SHORT)
        toast.show()
        Utils(activity).do_thank(item.tid,item.pid)
        starred_pids.add(item.pid)
        vh.star?.setImageResource(android.R.drawable.btn_star_big_on)

    }

    override fun getItem(i: Int): ThreadDto {
        return items[i]
    }

    /**
     * The id is the position itself, so it changes when items are inserted or removed.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }



    override fun getCount(): Int {
        return items.size
    }

    /**
     * Looks up each child view once per inflated row. Every field is nullable, so an id missing
     * from the layout leaves null and the ?. calls in getView skip that view.
     */
    class ViewHolder(row: View?) {
        var txtKonu: TextView? = null
        var txtUrl: TextView? = null
        var txt_uid: TextView? = null
        var txt_avatar: TextView? = null
        var avatar: ImageView? = null
        var star: ImageView? = null
        var rt: ImageView? = null
        var share: ImageView? = null
        var reply: ImageView? = null
        init {
            this.txtKonu = row?.findViewById(R.id.tv_konu)
            this.txtUrl = row?.findViewById(R.id.txtUrl)
            this.txt_uid = row?.findViewById(R.id.txt_uid)
            this.txt_avatar = row?.findViewById(R.id.txt_avatar)
            this.avatar = row?.findViewById(R.id.iv_avatar)
            this.star = row?.findViewById(R.id.star)
            this.rt = row?.findViewById(R.id.rt)
            this.share = row?.findViewById(R.id.share)
            this.reply = row?.findViewById(R.id.reply)

        }

    }
}
