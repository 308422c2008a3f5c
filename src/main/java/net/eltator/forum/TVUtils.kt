package net.eltator.forum

import android.app.Activity
import android.os.Environment
import android.view.View
import com.google.android.material.snackbar.Snackbar
import java.io.File

class TVUtils {
    companion object {
        val instance: TVUtils? = TVUtils()
    }

    // The same playlist file as TVMain.filepath
    val filepath = File(Environment.getExternalStorageDirectory().path + "/tvlist.example/data.m3u")

    /**
     * May be called from a worker thread; the Snackbar is shown on the UI thread.
     */
    fun Snack(activity: Activity, text: String, view: View?) {
        if (view == null) return
        activity.runOnUiThread {
            Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()
        }
    }
}
