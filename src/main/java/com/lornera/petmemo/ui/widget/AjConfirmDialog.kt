/*
 * Shows a confirm dialog with a title, an optional message and two text buttons, using a
 * transparent plain Dialog that spans the full width. The confirm button runs onConfirm and then
 * dismisses. The cancel button, the back key and a tap outside each run onCancel. Because
 * dismiss() does not fire the cancel listener, onCancel runs once for each way out. The confirm
 * button gets the overdue colour when destructive is true.
 */
package com.lornera.petmemo.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.lornera.petmemo.R

/** 自定义样式的确认弹窗。 */
object AjConfirmDialog {

    fun show(
        context: Context,
        title: CharSequence,
        message: CharSequence? = null,
        confirmText: CharSequence = context.getString(R.string.aj_confirm),
        cancelText: CharSequence = context.getString(R.string.common_cancel),
        destructive: Boolean = false,
        onConfirm: () -> Unit,
        onCancel: (() -> Unit)? = null,
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_aj_confirm, null, false)
        view.findViewById<TextView>(R.id.tv_title).text = title
        val tvMessage = view.findViewById<TextView>(R.id.tv_message)
        // Null, empty or whitespace-only messages hide the message view entirely.
        if (message.isNullOrBlank()) {
            tvMessage.visibility = View.GONE
        } else {
            tvMessage.text = message
        }
        val btnConfirm = view.findViewById<TextView>(R.id.btn_confirm)
        val btnCancel = view.findViewById<TextView>(R.id.btn_cancel)
        btnConfirm.text = confirmText
        btnCancel.text = cancelText
        if (destructive) {
            btnConfirm.setTextColor(context.getColor(R.color.aj_status_overdue))
        }

        val dialog = Dialog(context, R.style.AjDialogTheme)
        dialog.setContentView(view)
        dialog.window?.apply {
            // A transparent window background lets the layout's own drawable form the visible
            // card.
            setBackgroundDrawableResource(android.R.color.transparent)
            // Full width and wrap height, centred in the screen.
            setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT,
            )
            setGravity(android.view.Gravity.CENTER)
            clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // After this pair the window always ends with background dimming switched on.
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        btnCancel.setOnClickListener {
            onCancel?.invoke()
            dialog.dismiss()
        }
        // Back or a tap outside cancels the dialog, which counts as the cancel button.
        dialog.setOnCancelListener { onCancel?.invoke() }
        // Confirm never calls onCancel, since dismiss() does not trigger the cancel listener.
        btnConfirm.setOnClickListener {
            onConfirm()
            dialog.dismiss()
        }
        dialog.show()
    }
}
