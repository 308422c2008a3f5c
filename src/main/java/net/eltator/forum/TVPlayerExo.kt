/*
 * Shows the video whose URL comes in the launching intent's "Url" extra, full screen, in an
 * ExoMedia VideoView. onCreate registers this activity as the view's prepared listener and then
 * loads the URI, so playback begins only when onPrepared is called.
 */
package net.eltator.forum

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.devbrackets.android.exomedia.ui.widget.VideoView

class TVPlayerExo : AppCompatActivity(), OnPreparedListener {
    private lateinit var videoView: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity_player_exo)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val extras = intent.extras
        videoView = findViewById(R.id.video_view)
        // This is set before setMedia so the listener is in place before loading starts.
        videoView.setOnPreparedListener(this)
        videoView.setMedia(Uri.parse(extras!!.getString("Url")))
    }

    override fun onPrepared() {
        videoView.start()
    }
}
