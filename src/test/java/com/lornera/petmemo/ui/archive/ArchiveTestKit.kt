package com.lornera.petmemo.ui.archive

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shared steps for the archive tests: hosting, waiting for the mock endpoint, reading screens. */
object ArchiveTestKit {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Polls the main looper until [done] holds (the mock endpoint answers in 250–400 ms). */
    fun waitFor(done: () -> Boolean) {
        repeat(60) { if (done()) return; Thread.sleep(50); idle() }
        check(done()) { "condition not reached" }
    }

    fun <F : Fragment> host(f: F): Pair<FragmentActivity, F> {
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        a.supportFragmentManager.beginTransaction().replace(android.R.id.content, f).commitNow()
        idle()
        return a to f
    }

    fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun allText(v: View) = texts(v).joinToString("\n") { it.text }

    /** Clicks the first TextView (button, chip) whose text starts with [label]. */
    fun click(root: View, label: String) {
        texts(root).first { it.text.startsWith(label) }.performClick()
        idle()
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Opens the archive host on [type], as a folder card does; returns the page's container. */
    fun openHost(type: String): Pair<org.robolectric.android.controller.ActivityController<AjArchiveHostActivity>, View> {
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), AjArchiveHostActivity::class.java)
            .putExtra(AjArchiveHostActivity.EXTRA_TYPE, type)
        val c = Robolectric.buildActivity(AjArchiveHostActivity::class.java, intent).setup()
        idle()
        return c to c.get().findViewById(com.lornera.petmemo.R.id.fl_archive_container)
    }

    /** The latest android.app.AlertDialog and the EditTexts of its custom view, in order. */
    fun latestDialog(): Pair<android.app.AlertDialog, List<android.widget.EditText>> {
        val d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        val inputs = texts(shadowOf(d).view).filterIsInstance<android.widget.EditText>()
        return d to inputs
    }

    fun clipText() = (org.robolectric.RuntimeEnvironment.getApplication()
        .getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()
}

/** Binds every row of a RecyclerView through its own adapter (rows off screen included). */
fun androidx.recyclerview.widget.RecyclerView.boundRows(): List<View> {
    @Suppress("UNCHECKED_CAST")
    val ad = adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
    return (0 until ad.itemCount).map { i -> ad.createViewHolder(this, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView }
}
