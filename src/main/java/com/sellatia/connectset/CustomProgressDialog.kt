/*
 * Builds a new Dialog from progress_dialog on every show, filling in the title and the scanned
 * device's address.
 */
package com.sellatia.connectset

import android.app.Dialog
import android.bluetooth.le.ScanResult
import android.content.Context
import android.widget.Button
import android.widget.TextView

// The "Connecting" dialog. Cancelling it (its button or back) lets MainActivity drop the connection.
class CustomProgressDialog {
    /**
     * Assigned only by show, so reading it before the first show throws.
     */
    lateinit var dialog: Dialog
    /**
     * Reset on each show and set only by the cancel listener, so it tells whether the latest
     * dialog was cancelled.
     */
    var isProgressDialogCanceled = false

    fun show(context: Context, title: CharSequence, result: ScanResult) {
        isProgressDialogCanceled = false
        dialog = Dialog(context).apply {
            setContentView(R.layout.progress_dialog)
            findViewById<TextView>(R.id.progress_title).text = title
            findViewById<TextView>(R.id.progress_device).text = result.device.address
            // cancel() runs the same cancel listener as the back key.
            findViewById<Button>(R.id.progress_cancel).setOnClickListener { cancel() }
            setOnCancelListener {
                isProgressDialogCanceled = true
                MainActivity.closeDialog()
            }
            show()
        }
    }
}
