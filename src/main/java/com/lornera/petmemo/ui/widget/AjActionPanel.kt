/*
 * Shows a vertical list of AjActionItem rows in a PopupWindow dropped below an anchor view. The
 * panel keeps the latest popup in a shared field so each row's click can dismiss it. The dismiss
 * listener clears the field when that same popup closes.
 */
package com.lornera.petmemo.ui.widget

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R

/** PopupWindow 操作面板。 */
object AjActionPanel {

    /**
     * Most recently shown popup; read by row clicks and reset to null by that popup's dismiss
     * listener.
     */
    private var popup: PopupWindow? = null

    fun show(anchor: View, items: List<AjActionItem>) {
        // An empty list shows nothing and leaves any earlier popup untouched.
        if (items.isEmpty()) return
        val ctx = anchor.context
        val list = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.aj_bg_action_panel)
            // 12 dp in pixels, truncated; at density 2.0 this gives 24 px of padding.
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        items.forEach { item ->
            val row = TextView(ctx).apply {
                text = item.label
                textSize = 15f
                setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        if (item.destructive) R.color.aj_status_overdue else android.R.color.white
                    )
                )
                val p = (12 * resources.displayMetrics.density).toInt()
                setPadding(p, p, p, p)
                // The item's action runs before the popup is dismissed.
                setOnClickListener {
                    item.onClick()
                    popup?.dismiss()
                }
            }
            list.addView(row)
        }
        // The fourth constructor argument makes the popup focusable, so it takes key and touch
        // focus while open.
        val pw = PopupWindow(
            list,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true,
        ).apply {
            elevation = 16f
            // The popup window's own background is removed, so only the list's drawable and
            // padding frame the content.
            setBackgroundDrawable(null)
        }
        // Placed 8 px below the anchor, with the popup's end edge aligned to the anchor's end
        // edge.
        pw.showAsDropDown(anchor, 0, 8, Gravity.END)
        popup = pw
        // A dismissed popup is let go, so it does not keep its activity alive.
        pw.setOnDismissListener { if (popup === pw) popup = null }
    }
}
