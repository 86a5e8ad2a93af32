/*
 * Fills a tab's header for a layout that hides the promo image and uses a gradient background
 * instead. Every lookup is null-safe, so a layout lacking any of these views is simply skipped for
 * that view.
 */
package com.lornera.petmemo.ui.widget

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.lornera.petmemo.R
import com.lornera.petmemo.util.SystemBars

object AjTabDecor {

    fun bindHeader(root: View, @StringRes titleRes: Int, @StringRes subtitleRes: Int) {
        (root.findViewById<View>(R.id.aj_tab_header) ?: root.findViewById<View>(R.id.tab_promo_header))?.let { header ->
            SystemBars.applySystemBarInsets(header, topInset = true, horizontalInset = true)
        }
        root.findViewById<TextView>(R.id.tv_tab_promo_title)?.setText(titleRes)
        root.findViewById<TextView>(R.id.tv_tab_promo_subtitle)?.setText(subtitleRes)
        root.findViewById<View>(R.id.iv_tab_promo_image)?.visibility = View.GONE
        root.findViewById<View>(R.id.iv_tab_bg)
            ?.setBackgroundResource(R.drawable.aj_bg_header_gradient)
    }
}
