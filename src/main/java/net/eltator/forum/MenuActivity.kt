/*
 * A small menu screen with two click handlers wired from the layout: one opens the private message
 * list, the other the message-writing screen. Anko's startActivity builds each intent from the
 * class.
 */
package net.eltator.forum

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.startActivity

class MenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
    }

    fun onClick_ozel_mesajlar(v: View) {
        startActivity<PrivateMessages>()
    }

    fun onClick_mesajyaz(v: View) {
        startActivity<MesajYaz>()
    }
}
