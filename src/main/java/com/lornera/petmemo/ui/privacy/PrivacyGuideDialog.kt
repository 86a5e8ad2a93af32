/*
 * Shows a non-cancelable privacy consent dialog built from an inflated layout, with two links that
 * open documents in WebViewActivity and a checkbox that gates the agree button. Both buttons
 * dismiss the dialog first and then run their callback, so a callback that opens another dialog or
 * finishes the activity runs after this one has closed.
 */
package com.lornera.petmemo.ui.privacy

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.webview.WebViewActivity

/**
 * 轻量隐私引导弹层。
 *
 * 承载**隐私政策 + 用户协议入口**（外链对应文档），勾选后才允许点击同意。
 * 点击"同意"/"不同意"均关闭弹层，并分别回调 onAgreed / onDisagreed。
 */
object PrivacyGuideDialog {

    fun show(
        activity: Activity,
        onAgreed: () -> Unit,
        onDisagreed: () -> Unit,
    ) {
        // Inflated with a null parent because the dialog builder supplies the window that hosts
        // the view.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_guide, null)

        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://docs.example/agreement/YOUR_APP_ID/privacy",
                activity.getString(R.string.privacy_policy_title)
            )
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://docs.example/agreement/YOUR_APP_ID/user",
                activity.getString(R.string.user_agreement_title)
            )
        }

        val cbAgree = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<Button>(R.id.btn_agree)
        // Only this listener changes the button's enabled state, so the button starts in whatever
        // state the layout gives it and then follows the checkbox.
        cbAgree.setOnCheckedChangeListener { _, checked -> btnAgree.isEnabled = checked }

        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(false)
            .create()

        // The button listeners are set after create() because they need the dialog reference to
        // dismiss it.
        btnAgree.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.show()
    }
}
