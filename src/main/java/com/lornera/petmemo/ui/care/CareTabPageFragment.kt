/*
 * Base for care tab pages: subclasses supply four resource ids and call bindPromo with their root
 * view to set up the tab's header decoration.
 */
package com.lornera.petmemo.ui.care

import android.view.View

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.lornera.petmemo.ui.widget.AjTabDecor
import com.lornera.petmemo.ui.widget.TabDecor

abstract class CareTabPageFragment : Fragment() {

    @DrawableRes
    protected abstract fun backgroundRes(): Int

    @DrawableRes
    protected abstract fun promoRes(): Int

    @StringRes
    protected abstract fun promoTitleRes(): Int

    @StringRes
    protected abstract fun promoSubtitleRes(): Int

    // 背景与配图均为 0 时只绑定文字 header
    protected fun bindPromo(root: View) {
        if (backgroundRes() == 0 && promoRes() == 0) {
            AjTabDecor.bindHeader(root, promoTitleRes(), promoSubtitleRes())
            return
        }
        // Otherwise all four resources go to TabDecor, even when only one of the two images is
        // nonzero.
        TabDecor.bind(root, backgroundRes(), promoRes(), promoTitleRes(), promoSubtitleRes())
    }
}
