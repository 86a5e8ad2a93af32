package com.lornera.petmemo.ui.care

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import org.robolectric.shadows.ShadowToast
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Hosts a care page as the app does until the main screen exists. */
fun <F : Fragment> host(fragment: F): F {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
    idle()
    return fragment
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for AjMockCareEndpoint's delayed answer. */
fun idleUntil(cond: () -> Boolean) {
    repeat(40) {
        if (cond()) return
        Thread.sleep(50)
        idle()
    }
}

/** Every TextView under [root] whose text contains [text], depth first. */
fun View.textViews(text: String): List<TextView> {
    val out = mutableListOf<TextView>()
    fun walk(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.toString().contains(text)) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}

fun View.tap(text: String) {
    val v = textViews(text).firstOrNull() ?: error("no visible view with text '$text'")
    check(v.performClick()) { "'$text' has no click listener" }
    idle()
}

const val DAY = 86_400_000L

/** The list row whose title is [title]. */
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

/** The edit sheet the page opened, and its view. */
fun FragmentActivity.editSheet(): View {
    idle()
    val sheet = supportFragmentManager.findFragmentByTag("CareTaskEditSheet") as CareTaskEditSheet
    return sheet.requireView()
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
