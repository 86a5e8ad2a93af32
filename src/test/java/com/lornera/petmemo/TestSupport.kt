package com.lornera.petmemo

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.ui.archive.AjArchiveHostActivity
import com.lornera.petmemo.ui.care.CareTaskEditSheet
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.util.MMKVStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Steps shared by the screen tests: hosting the screens, waiting for the mock endpoint, reading and tapping views.

const val DAY = 86_400_000L

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Polls the main looper until [done] holds (AjMockCareEndpoint answers in 250–400 ms); fails if it never does. */
fun waitFor(done: () -> Boolean) {
    repeat(60) { if (done()) return; Thread.sleep(50); idle() }
    check(done()) { "condition not reached" }
}

/**
 * Starts the main screen as a returning user (privacy guide agreed, onboarding done) and taps the
 * bottom tab [index] (0 要做, 1 用药, 2 物资, 3 问兽医, 4 档案, 5 全部, 6 日历); returns the page it shows.
 */
@Suppress("UNCHECKED_CAST")
fun <F : Fragment> openTab(index: Int): F {
    MMKVStore.putInt(MainActivity.KEY_PRIVACY_AGREED, 1)
    OnboardingPrefs.markCompleted()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<LinearLayout>(R.id.bottom_nav_row).getChildAt(index).performClick()
    idle()
    return main.supportFragmentManager.findFragmentById(R.id.fragment_container) as F
}

/** Opens the archive host on [type], as a folder card does. */
fun openHost(type: String): ActivityController<AjArchiveHostActivity> = Robolectric.buildActivity(
    AjArchiveHostActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), AjArchiveHostActivity::class.java)
        .putExtra(AjArchiveHostActivity.EXTRA_TYPE, type)
).setup().also { idle() }

/** The archive host's page container. */
val Activity.page: View get() = findViewById(R.id.fl_archive_container)

/** Presses the archive host's top action (导出, + 新建SOP, ...). */
fun hostAction(a: Activity) {
    a.findViewById<View>(R.id.btn_host_action).performClick()
    idle()
}

/** This view and every view under it, depth first; [visibleOnly] leaves out views not VISIBLE and all under them. */
fun View.tree(visibleOnly: Boolean = false): List<View> = if (visibleOnly && visibility != View.VISIBLE) emptyList() else
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree(visibleOnly) } } ?: emptyList())

/** The views of type [T] in [tree]. */
inline fun <reified T : View> View.all(visibleOnly: Boolean = false): List<T> = tree(visibleOnly).filterIsInstance<T>()

/** Every TextView's text under this view, one per line. */
fun View.texts(): String = all<TextView>().joinToString("\n") { it.text }

/** Taps, as a user would, the first shown clickable TextView (button, chip, radio) under this view whose text is [text]; idles. */
fun View.click(text: String) {
    (all<TextView>(visibleOnly = true).firstOrNull { it.isClickable && it.text.toString() == text } ?: error("no button '$text'")).performClick()
    idle()
}

/** The text of the TextView [id] on [a]. */
fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun clip(): String = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
    .primaryClip!!.getItemAt(0).text.toString()

/** Confirms the latest AjConfirmDialog. */
fun confirmDialog() {
    ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
    idle()
}

/** The latest android.app.AlertDialog and the EditTexts of its custom view, in order. */
fun latestDialog(): Pair<AlertDialog, List<EditText>> {
    val d = ShadowAlertDialog.getLatestAlertDialog()
    return d to (shadowOf(d).view?.all<EditText>() ?: emptyList())
}

/** Fills the latest android.app.AlertDialog's inputs in order (null skips one) and presses its positive button. */
fun fillAlert(vararg values: String?) {
    val (d, inputs) = latestDialog()
    inputs.zip(values).forEach { (e, v) -> if (v != null) e.setText(v) }
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/** Binds every row of a RecyclerView through its own adapter (rows off screen included). */
fun RecyclerView.boundRows(): List<View> {
    @Suppress("UNCHECKED_CAST")
    val ad = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return (0 until ad.itemCount).map { i -> ad.createViewHolder(this, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView }
}

/** The care task list row whose title is [title]. */
fun RecyclerView.row(title: String): View {
    idle()
    for (i in 0 until childCount) {
        val v = getChildAt(i)
        if (v.findViewById<TextView>(R.id.tv_task_title).text == title) return v
    }
    error("no row '$title'")
}

fun RecyclerView.titles(): List<String> {
    idle()
    return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.tv_task_title).text.toString() }
}

/** The view of the care task edit sheet the page opened. */
fun FragmentActivity.editSheet(): View {
    idle()
    val sheet = supportFragmentManager.findFragmentByTag("CareTaskEditSheet") as CareTaskEditSheet
    return sheet.requireView()
}
