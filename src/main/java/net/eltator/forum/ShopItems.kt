/*
 * Loads shop items from the server on a background thread and shows them in a list, and loads them
 * again when onClick_reload fires. get_network_data posts to /get_shop_items and then, on the UI
 * thread, clears result, turns each object of the "ret" array into a ShopitemDto and hands the
 * list to fill_list, which binds a new ShopitemListAdapter to the ListView. Tapping a row shows an
 * out-of-stock toast or opens BuyItem with that item's fields as extras. The loader, the adapter
 * and the click listener all share result, and it is changed only inside runOnUiThread.
 */
package net.eltator.forum

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class ShopItems : AppCompatActivity() {
    var listView: ListView? = null
    var adapter: ShopitemListAdapter? = null
    /**
     * After the first load, the adapter and the click listener read this same list, so the
     * position a tapped row reports indexes straight into it.
     */
    var result = arrayListOf<ShopitemDto>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_items)
        get_network_data()
    }
    fun onClick_reload(view: View) {
        get_network_data()
    }
    fun get_network_data() {
        // The request runs off the main thread because Android does not allow network calls there;
        // only the list and toast work is posted back.
        Thread({
            val ret = Utils(this).call_post_api2("/get_shop_items")
            runOnUiThread {
                // Cleared first so a reload replaces the old items instead of appending to them.
                // The adapter holds this same list, so it is told at once.
                result.clear()
                // Before the first successful load there is no adapter yet, so this call does
                // nothing.
                adapter?.notifyDataSetChanged()
                // A "ret" that is no JSON array (the string "null", or none when the request
                // failed) marks a failed load.
                if (ret.optJSONArray("ret") == null) {
                    toast("Ürünler yüklenemedi")
                } else {
                    val ret2=ret.getJSONArray("ret")
                    if (ret2.length()==0) {
                        toast("Hiç ürün yok, Dükkandan ürün ekleyiniz!")
                    } else
                        toast("Ürünler yüklendi")

                    // Each field is read with get and converted from its string form, so a missing
                    // key or a non-numeric iid, stock, price or owner_uid throws; a stock of "3"
                    // becomes 3.0f.
                    for (i in 0..ret2.length() - 1)
                    {
                        val j = ret2.getJSONObject(i)
                        println(j)
                        val id=j.get("iid").toString().toInt()
                        val name=j.get("name").toString()
                        val description=j.get("description").toString()
                        val stock=j.get("stock").toString().toFloat()
                        val price=j.get("price").toString().toFloat()
                        val owner=j.get("owner").toString()
                        val owner_uid=j.get("owner_uid").toString().toInt()
                        val item=ShopitemDto(id, name,description,stock,price,owner,owner_uid)
                        result.add(item)
                    }

                    // result already points to this list, so the reassignment in fill_list keeps
                    // the same instance.
                    fill_list(result)
                }
            }
        }).start()
    }
    fun fill_list(res: ArrayList<ShopitemDto>) {
        result = res
        listView = findViewById(R.id.listView)
        adapter = ShopitemListAdapter(this, res)
        listView?.adapter = adapter
        adapter?.notifyDataSetChanged()
        listView?.setOnItemClickListener { _, _, position, _ ->
            var item="Tiklanan urun:" + result[position]
            println(item)
            // A stock of zero or below, such as 0.0, blocks buying, while any positive stock, even
            // 0.5, opens BuyItem.
            if (result[position].stock<=0) {
                val toast = Toast.makeText(
                        this,
                        "Bu ürünün stoğu yok, başka ürün seçiniz..",
                        Toast.LENGTH_SHORT
                )
                toast.show()
            } else {
                // owner_uid is not passed on; only id, name, description, price, owner and stock
                // go to BuyItem.
                startActivity<BuyItem>(
                        "id" to result[position].id,
                        "name" to result[position].name,
                        "description" to result[position].description,
                        "price" to result[position].price,
                        "owner" to result[position].owner,
                        "stock" to result[position].stock
                )
            }
        }
    }
}
