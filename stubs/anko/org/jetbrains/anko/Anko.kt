/*
 * Stand-in for the few Anko helpers that MainActivity calls (Anko is served by no registry here):
 * toast, alert with an OK button, and View.backgroundColor. Each does the plain Android work.
 */
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Toast

fun Context.toast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

class AlertBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)
    var title: CharSequence = ""
        set(value) { field = value; builder.setTitle(value) }
    var message: CharSequence = ""
        set(value) { field = value; builder.setMessage(value) }
    var isCancelable = true
        set(value) { field = value; builder.setCancelable(value) }

    fun positiveButton(buttonText: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(init: AlertBuilder.() -> Unit) = AlertBuilder(this).apply(init)

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: Color.TRANSPARENT
    set(value) = setBackgroundColor(value)
