/*
 * Covers first and later launches of MainActivity: the privacy guide, onboarding, the web page
 * opened from a guide link, and the dot on the due tab. launch builds and sets up a new
 * MainActivity, and guide returns the latest dialog. Each test sets up the store state it needs in
 * its own body. The second-launch test writes the privacy and onboarding flags before launch, so
 * neither the guide nor onboarding appears. Activity starts are read from the shadow's next
 * started intent, and that intent is then used to build the started activity.
 */
package com.lornera.petmemo.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.lornera.petmemo.DAY
import com.lornera.petmemo.R
import com.lornera.petmemo.data.CareRepeat
import com.lornera.petmemo.idle
import com.lornera.petmemo.ui.care.CareDueFragment
import com.lornera.petmemo.ui.onboarding.OnboardingActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.ui.webview.WebViewActivity
import com.lornera.petmemo.util.CareTaskStore
import com.lornera.petmemo.util.MMKVStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The !! makes the test fail with a NullPointerException when no dialog was shown.
     */
    private fun guide() = ShadowDialog.getLatestDialog()!!

    @Test
    fun firstLaunchShowsGuideAndDisagreeClosesTheApp() {
        val main = launch()
        val dialog = guide()
        assertTrue(dialog.isShowing)
        // The agree button starts disabled; the other tests tick cb_agree before clicking it.
        assertFalse(dialog.findViewById<Button>(R.id.btn_agree).isEnabled)
        dialog.findViewById<View>(R.id.btn_disagree).performClick()
        // Declining finishes MainActivity and leaves onboarding marked as not completed.
        assertTrue(main.isFinishing)
        assertFalse(OnboardingPrefs.isCompleted())
    }

    @Test
    fun agreeThenOnboardingByNextAndBySkipLandsOnDueTab() {
        val main = launch()
        val dialog = guide()
        dialog.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        dialog.findViewById<Button>(R.id.btn_agree).performClick()
        assertFalse(dialog.isShowing)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, intent.component!!.className)

        // Walk every page with "next": the last page's button says start and finishes.
        val byNext = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        val pager = byNext.findViewById<ViewPager2>(R.id.vp_onboarding)
        val next = byNext.findViewById<TextView>(R.id.btn_onboarding_next)
        // itemCount − 1 clicks reach the last page. With 4 pages that is 3 clicks, and the next
        // click then finishes the activity.
        repeat(pager.adapter!!.itemCount - 1) { next.performClick() }
        assertEquals(byNext.getString(R.string.onboarding_start), next.text.toString())
        assertFalse(byNext.isFinishing)
        next.performClick()
        assertTrue(byNext.isFinishing)
        assertTrue(OnboardingPrefs.isCompleted())

        // A second onboarding is built from the same intent to test skip on its own. By this point
        // onboarding is already marked completed.
        val bySkip = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        bySkip.findViewById<View>(R.id.btn_onboarding_skip).performClick()
        assertTrue(bySkip.isFinishing)

        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is CareDueFragment)
        assertTrue(main.findViewById<View>(R.id.tab_due).isSelected)
    }

    @Test
    fun secondLaunchSkipsGuideAndOnboardingAndDotsOverdueDueTab() {
        // Stores 1 under KEY_PRIVACY_AGREED and marks onboarding done, so launch goes straight to
        // the tabs.
        MMKVStore.putInt(MainActivity.KEY_PRIVACY_AGREED, 1)
        OnboardingPrefs.markCompleted()
        // A one-off task dated three days ago is overdue, which is what the dot on the due tab
        // reflects.
        CareTaskStore.addTask("驱虫", System.currentTimeMillis() - 3 * DAY, CareRepeat.NONE)
        val main = launch()
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(main).nextStartedActivity)
        // AjBottomNavItemView: badgeHost (child 0) holds the icon and the badge that shows the dot.
        val dot = (main.findViewById<ViewGroup>(R.id.tab_due).getChildAt(0) as ViewGroup).getChildAt(1)
        assertEquals(View.VISIBLE, dot.visibility)
    }

    @Test
    fun guideLinkOpensWebViewWithItsUrlAndBackCloses() {
        val main = launch()
        guide().findViewById<View>(R.id.tv_user_agreement).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        // The URL extra is compared as a literal string.
        assertEquals("https://docs.example/agreement/YOUR_APP_ID/user", intent.getStringExtra(WebViewActivity.EXTRA_URL))

        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals("用户协议", page.findViewById<TextView>(R.id.tv_title).text.toString())
        // The WebView has to load exactly the URL the intent carried.
        assertEquals(intent.getStringExtra(WebViewActivity.EXTRA_URL), shadowOf(page.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl)
        page.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(page.isFinishing)
    }
}
