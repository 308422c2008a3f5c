/*
 * Shows the about screen: a single text view holding the app name and, on a second line labelled
 * "Sürüm", the build's version name.
 */
package net.eltator.forum

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class About : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.txt_about).text =
            getString(R.string.app_name) + "\nSürüm: " + BuildConfig.VERSION_NAME
    }
}
