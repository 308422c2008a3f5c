// Stand-in for the Anko library (not served by any registry here): only the calls this app makes,
// written from those calls, on the plain Android API.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    // Anything but Int or Float goes in as a string here, so a Long or Boolean arrives as text,
    // unlike Anko, which puts each supported type as itself.
    for ((key, value) in params) {
        when (value) {
            is Int -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value?.toString())
        }
    }
    startActivity(intent)
}

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

class AlertBuilder(ctx: Context) {
    val builder = AlertDialog.Builder(ctx)

    fun positiveButton(text: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun AlertBuilder.okButton(onClicked: (DialogInterface) -> Unit) = positiveButton(android.R.string.ok, onClicked)

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: AlertBuilder.() -> Unit): AlertBuilder =
    AlertBuilder(this).apply {
        builder.setMessage(message)
        if (title != null) builder.setTitle(title)
        init()
    }

fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this).setTitle(title).setItems(items.toTypedArray()) { dialog, i -> onClick(dialog, i) }.show()
}
