package com.lornera.petmemo.ui.care

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.util.MMKVStore
import org.robolectric.shadows.ShadowToast
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the main screen as a returning user (privacy guide agreed, onboarding done) and taps the
 * bottom tab [index] (0 要做, 1 用药, 2 物资, 3 问兽医, 5 全部, 6 日历); returns the page it shows.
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
    val v = textViews(text).firstOrNull { it.hasOnClickListeners() } ?: error("no visible button '$text'")
    v.performClick()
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
