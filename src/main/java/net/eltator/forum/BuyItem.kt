/*
 * Shows one shop item passed in through intent extras and lets the user buy it or, as its owner,
 * edit or delete it. onCreate rebuilds a ShopitemDto from the extras into item, which every click
 * handler reads with item!!. The edit and delete buttons appear only when the item's owner matches
 * the username from settings. Buying and deleting post to the server on a background thread and
 * report on the UI thread. Editing passes the same fields on to DuzenleShopItem.
 */
package net.eltator.forum

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.startActivity

class BuyItem : AppCompatActivity() {
    var item: ShopitemDto? = null
    var username: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_item)
        username = Utils(this).get_setting2("username")
        // A missing id defaults to 0 and a missing stock or price to 0.0f, while missing string
        // extras come back null.
        val id = intent.getIntExtra("id", 0)
        val name = intent.getStringExtra("name")
        val description = intent.getStringExtra("description")
        val stock = intent.getFloatExtra("stock", 0.0f)
        val price = intent.getFloatExtra("price", 0.0f)
        val owner = intent.getStringExtra("owner")
        item = ShopitemDto(
            id,
            name,
            description,
            stock,
            price,
            owner,
            0
        )

        println("Gelen item:$item")
        findViewById<TextView>(R.id.txt_name).text = item!!.name
        findViewById<TextView>(R.id.txt_description).text = item!!.description
        findViewById<TextView>(R.id.txt_price).text = item!!.price.toString()
        // This is a plain string comparison. In Kotlin two nulls compare equal, so an item with no
        // owner extra also matches a missing username.
        if (item!!.owner == username) {
            findViewById<Button>(R.id.but_duzenle).visibility = View.VISIBLE
            findViewById<Button>(R.id.but_sil).visibility = View.VISIBLE
        } else {
            // INVISIBLE hides the buttons but keeps their space in the layout, unlike GONE.
            findViewById<Button>(R.id.but_duzenle).visibility = View.INVISIBLE
            findViewById<Button>(R.id.but_sil).visibility = View.INVISIBLE
        }

    }

    fun onClick_sil(v: View) {
        Thread {
            // The id is sent as text, so an id of 42 goes out as "42".
            val retval = Utils(this).call_post_api2(
                "/delete_shop_item",
                mapOf(
                    "id" to item!!.id.toString()
                )
            )
            runOnUiThread {
                // Deletion counts as failed only when ret is the string "null", empty, or missing
                // (the request failed). Any other value is treated as deleted and closes the screen.
                if (retval.opt("ret") in arrayOf("null", "", null)) {
                    Toast.makeText(
                        this,
                        "Silme Yapılamadı:" + retval.opt("error_message")?.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this,
                        "Silindi",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            }
        }.start()
    }

    fun onClick_duzenle(v: View) {
        // These are the same extra keys that onCreate reads, so the editor gets this item's
        // current values. finish() then removes this screen, so Back from the editor does not
        // return here.
        startActivity<DuzenleShopItem>(
            "id" to item!!.id, "name" to item!!.name, "description" to item!!.description,
            "price" to item!!.price,
            "owner" to item!!.owner,
            "stock" to item!!.stock
        )
        finish()
    }

    fun onClick_satinal(v: View) {
        Thread {
            val retval = Utils(this).call_post_api2(
                "/buy_shop_item",
                mapOf(
                    "id" to item!!.id.toString(),
                    "miktar" to findViewById<EditText>(R.id.edit_miktar).text.toString()
                )
            )
            runOnUiThread {
                // Unlike deletion, a purchase counts as done only when ret is boolean true. Any
                // other value shows the failure toast, and a missing error_message is appended as
                // the text "null".
                if (retval.opt("ret") == true) {
                    Toast.makeText(
                        this,
                        "Satın alma tamamlandı..",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                } else {
                    Toast.makeText(
                        this,
                        "Satın alma yapılamadı:" + retval.opt("error_message")?.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }.start()
    }
}
