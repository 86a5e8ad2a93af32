/*
 * Walks a fresh install from the privacy guide through onboarding to each bottom tab, saving a
 * fixed-size PNG of every screen with shot. shot lays the root view out itself, so dialog and
 * activity decor views render without a real display. A counter numbers the files so they sort in
 * capture order. The onboarding loop presses next until the activity finishes, so it does not
 * depend on the page count. Tabs are clicked by index in bottom_nav_row, so the expected list must
 * stay in the same order as the row's children.
 */
package com.lornera.petmemo.ui.main

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.lornera.petmemo.R
import com.lornera.petmemo.idle
import com.lornera.petmemo.ui.care.CareAllFragment
import com.lornera.petmemo.ui.care.CareArchiveFragment
import com.lornera.petmemo.ui.care.CareCalendarFragment
import com.lornera.petmemo.ui.care.CareDueFragment
import com.lornera.petmemo.ui.care.CareMedFragment
import com.lornera.petmemo.ui.care.CareStockFragment
import com.lornera.petmemo.ui.care.CareVetFragment
import com.lornera.petmemo.ui.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command: a new user's first launch, screen by screen, with a PNG of each
 * under target/screens/. Also checks that each tab shows its page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTourTest {

    /**
     * The path is relative to the working directory. The folder is created when the test instance
     * is built, and mkdirs leaves an existing folder as it is.
     */
    private val outDir = File("target/screens").apply { mkdirs() }
    /**
     * The counter is incremented before it is used in the name, so the first file starts with 01.
     */
    private var shots = 0

    private fun shot(name: String, root: View) {
        idle()
        // EXACTLY specs force 1080×1920 whatever size the view asks for. measure and layout must
        // both run before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Pads the number to two digits: the third shot, named tab_X, becomes 03_tab_X.png.
        val file = File(outDir, "%02d_%s.png".format(++shots, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $name -> ${file.path}")
    }

    private fun Activity.decor() = window.decorView

    @Test
    fun newUserGoesThroughGuideAndOnboardingThenEveryTabShowsItsPage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val guide = ShadowDialog.getLatestDialog()!!
        // The box is ticked first because StartTest shows btn_agree is disabled until then.
        guide.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        shot("privacy_guide", guide.window!!.decorView)
        guide.findViewById<Button>(R.id.btn_agree).performClick()

        // Onboarding is built from the intent that main started, so it gets whatever main put into
        // that intent.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val next = onboarding.findViewById<TextView>(R.id.btn_onboarding_next)
        var page = 1
        // The shot is taken before each click, so the last page is captured before the activity
        // finishes.
        while (!onboarding.isFinishing) {
            shot("onboarding_$page", onboarding.decor())
            next.performClick()
            page++
        }

        val expected = listOf(
            CareDueFragment::class, CareMedFragment::class, CareStockFragment::class, CareVetFragment::class,
            CareArchiveFragment::class, CareAllFragment::class, CareCalendarFragment::class,
        )
        val row = main.findViewById<LinearLayout>(R.id.bottom_nav_row)
        expected.forEachIndexed { i, page ->
            row.getChildAt(i).performClick()
            idle()
            val shown = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
            assertEquals(page, shown::class)
            // The clicked child must also be selected, so the nav highlight follows the shown
            // fragment.
            assertTrue(row.getChildAt(i).isSelected)
            shot("tab_${page.simpleName}", main.decor())
        }
    }
}
