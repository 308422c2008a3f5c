/*
 * Edits one shop item. onCreate rebuilds a ShopitemDto from the intent extras and fills four
 * EditTexts with its stock, price, description and name. Tapping save posts the id and the current
 * field texts to "/duzenle_shop_item" on a background thread. The response is handled on the UI
 * thread, which either shows the error or confirms and closes the screen.
 */
package net.eltator.forum

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class DuzenleShopItem : AppCompatActivity() {
    var username: String? = null
    var item: ShopitemDto? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_duzenle_shop_item)
        username = Utils(this).get_setting2("username");
        // Missing numeric extras fall back to 0 or 0.0F, and missing string extras arrive as null.
        val id = intent.getIntExtra("id",0);
        val name = intent.getStringExtra("name");
        val description = intent.getStringExtra("description");
        val stock = intent.getFloatExtra("stock",0.0F)
        val price = intent.getFloatExtra("price",0.0F)
        val owner = intent.getStringExtra("owner");
        item = ShopitemDto(id, name, description, stock, price, owner,0);
        var edit_stok = findViewById<EditText>(R.id.edit_stok);
        // Float fields are shown through toString, so a stock of 5 appears as "5.0".
        edit_stok.setText(item!!.stock.toString());
        var edit_fiyat = findViewById<EditText>(R.id.edit_fiyat);
        edit_fiyat.setText(item!!.price.toString());
        var edit_aciklama = findViewById<EditText>(R.id.edit_aciklama);
        edit_aciklama.setText(item!!.description.toString());
        var edit_isim = findViewById<EditText>(R.id.edit_isim);
        edit_isim.setText(item!!.name.toString());
        println("Gelen item:" + item.toString());
    }

    fun onClick_kaydet(v: View?) {
        run_api_call();
    }
    fun run_api_call(){

        val thread = Thread(Runnable {
            // Only the id comes from the stored item. Stock, price, description and name are sent
            // exactly as typed, all as strings.
            val ret = Utils(this@DuzenleShopItem).call_post_api2("/duzenle_shop_item", mapOf(
                "id" to item!!.id.toString(),
                "stock" to findViewById<EditText>(R.id.edit_stok).text.toString(),
                "price" to findViewById<EditText>(R.id.edit_fiyat).text.toString(),
                "description" to findViewById<EditText>(R.id.edit_aciklama).text.toString(),
                "name" to findViewById<EditText>(R.id.edit_isim).text.toString()
            ));
            runOnUiThread(Runnable {
                // Success requires "ret" to be the boolean true. A missing key (opt gives null) or
                // a string "true" both take the error branch.
                if(ret.opt("ret") != true){
                    val toast = Toast.makeText(this@DuzenleShopItem, "İşlem yapılamadı:" + ret.opt("error_message"), Toast.LENGTH_SHORT)
                    toast.show()
                }
                else{
                    val toast = Toast.makeText(this@DuzenleShopItem, "İşlem tamamlandı..", Toast.LENGTH_SHORT)
                    toast.show()
                    // The screen closes only on success, so after a failure the edits stay in
                    // place for another try.
                    finish();
                }

            });
        })
        thread.start()
    }
}
