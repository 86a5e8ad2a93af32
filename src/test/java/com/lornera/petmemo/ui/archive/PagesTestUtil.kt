package com.lornera.petmemo.ui.archive

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lornera.petmemo.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun openHost(type: String): AjArchiveHostActivity = Robolectric.buildActivity(
    AjArchiveHostActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), AjArchiveHostActivity::class.java)
        .putExtra(AjArchiveHostActivity.EXTRA_TYPE, type)
).setup().get().also { idle() }

fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

/** Every TextView's text under this view, one per line. */
fun View.texts(): String = all<TextView>().joinToString("\n") { it.text }

fun View.click(text: String) {
    all<TextView>().first { it.text.toString() == text }.performClick()
    idle()
}

val Activity.page: View get() = findViewById(R.id.fl_archive_container)

fun hostAction(a: Activity) {
    a.findViewById<View>(R.id.btn_host_action).performClick()
    idle()
}

fun clip(): String = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
    .primaryClip!!.getItemAt(0).text.toString()

/** Confirms the latest AjConfirmDialog. */
fun confirmDialog() {
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
    idle()
}

/** Fills the latest android.app.AlertDialog's inputs in order (null skips one) and presses its positive button. */
fun fillAlert(vararg values: String?) {
    val d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
    d.window!!.decorView.all<android.widget.EditText>().zip(values).forEach { (e, v) -> if (v != null) e.setText(v) }
    d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}
