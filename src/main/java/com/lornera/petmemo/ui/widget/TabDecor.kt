/*
 * Fills a tab's promo header with scene, image and text resources, then sizes the header to the
 * system bar insets. Zero resource IDs leave that view as it is. When the header is a card or the
 * layout has an image host, the header keeps the base promo height; otherwise it grows by the
 * status bar height, and the text container gets top padding.
 */
package com.lornera.petmemo.ui.widget

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.card.MaterialCardView
import com.lornera.petmemo.R
import com.lornera.petmemo.util.SystemBars

object TabDecor {

    fun bind(root: View, @DrawableRes sceneRes: Int, @DrawableRes promoRes: Int, @StringRes titleRes: Int, @StringRes subtitleRes: Int) {
        if (sceneRes != 0) root.findViewById<ImageView>(R.id.iv_tab_bg)?.setImageResource(sceneRes)
        if (promoRes != 0) root.findViewById<ImageView>(R.id.iv_tab_promo_image)?.setImageResource(promoRes)
        if (titleRes != 0) root.findViewById<TextView>(R.id.tv_tab_promo_title)?.setText(titleRes)
        if (subtitleRes != 0) root.findViewById<TextView>(R.id.tv_tab_promo_subtitle)?.setText(subtitleRes)

        // Without a header or promo image, setup ends here, so no insets listener is installed.
        val header = root.findViewById<View>(R.id.tab_promo_header) ?: return
        val image = root.findViewById<ImageView>(R.id.iv_tab_promo_image) ?: return
        val imageHost = root.findViewById<View>(R.id.promo_image_host)
        val usesCardHeader = header is MaterialCardView || imageHost != null
        root.findViewById<View>(R.id.promo_text_container)?.let { title ->
            SystemBars.applySystemBarInsets(title, topInset = !usesCardHeader, horizontalInset = true)
        }

        ViewCompat.setOnApplyWindowInsetsListener(header) { _, insets ->
            val statusHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val basePromoHeight = root.resources.getDimensionPixelSize(R.dimen.tab_promo_height)
            // With a base height of 200px and a 60px top bar inset, a full-bleed header becomes
            // 260px, while a card header stays at 200px.
            val targetHeight = if (usesCardHeader) basePromoHeight else basePromoHeight + statusHeight

            header.layoutParams = header.layoutParams?.apply {
                setHeight(this, targetHeight)
            }
            imageHost?.layoutParams = imageHost?.layoutParams?.apply {
                setHeight(this, targetHeight)
            }
            image.layoutParams = image.layoutParams?.apply {
                setHeight(this, targetHeight)
            }
            header.requestLayout()
            // Returning the insets unconsumed lets child views still apply them.
            insets
        }
        // Asks for an inset dispatch, so the listener runs without waiting for the insets to change.
        ViewCompat.requestApplyInsets(header)
    }

    private fun setHeight(params: ViewGroup.LayoutParams?, height: Int) {
        if (params == null) return
        // Assigning only a changed height avoids writing the same value again on each inset pass.
        if (params.height != height) params.height = height
    }
}
