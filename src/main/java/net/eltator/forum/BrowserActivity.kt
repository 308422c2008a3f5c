/*
 * Opens one page in an in-app WebView with JavaScript on. The address comes from the "url" extra
 * of the starting intent.
 */
package net.eltator.forum

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class BrowserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        val web = findViewById<WebView>(R.id.browser_webview)
        web.settings.javaScriptEnabled = true
        // Links open inside this WebView instead of an outside browser
        web.webViewClient = WebViewClient()
        // Without a "url" extra, the elvis operator gives an empty string, so loadUrl is never
        // handed null.
        web.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
