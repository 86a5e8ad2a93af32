package com.lornera.petmemo.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** 沉浸式系统栏：内容画到状态栏/导航栏下，再由各页面按需把系统栏高度补成 padding。 */
object SystemBars {

    fun enableEdgeToEdge(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /** 在 view 原有 padding 之上叠加所选方向的系统栏 inset；多次分发不会累加。 */
    fun applySystemBarInsets(
        view: View,
        applyLeft: Boolean,
        applyTop: Boolean,
        applyRight: Boolean,
        applyBottom: Boolean = false,
    ) {
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                left + if (applyLeft) bars.left else 0,
                top + if (applyTop) bars.top else 0,
                right + if (applyRight) bars.right else 0,
                bottom + if (applyBottom) bars.bottom else 0,
            )
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    fun applySystemBarInsets(view: View, topInset: Boolean, horizontalInset: Boolean) =
        applySystemBarInsets(view, applyLeft = horizontalInset, applyTop = topInset, applyRight = horizontalInset)
}
