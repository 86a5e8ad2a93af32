package com.lornera.petmemo.ui.main

import android.os.Bundle
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.care.CareAllFragment
import com.lornera.petmemo.ui.care.CareArchiveFragment
import com.lornera.petmemo.ui.care.CareCalendarFragment
import com.lornera.petmemo.ui.care.CareDueFragment
import com.lornera.petmemo.ui.care.CareMedFragment
import com.lornera.petmemo.ui.care.CareStockFragment
import com.lornera.petmemo.ui.care.CareVetFragment
import com.lornera.petmemo.ui.onboarding.OnboardingActivity
import com.lornera.petmemo.ui.onboarding.OnboardingPrefs
import com.lornera.petmemo.ui.privacy.PrivacyGuideDialog
import com.lornera.petmemo.ui.widget.AjBottomNavItemView
import com.lornera.petmemo.util.CareTaskStore
import com.lornera.petmemo.util.MMKVStore
import com.lornera.petmemo.util.SystemBars

/**
 * 启动页兼主界面：首启先过隐私引导与引导页，之后底栏切换七个护理 Tab。
 */
class MainActivity : AppCompatActivity() {

    private class Tab(@DrawableRes val icon: Int, @StringRes val label: Int, val create: () -> Fragment)

    /** Same order as the AjBottomNavItemView children of bottom_nav_row. */
    private val tabs = listOf(
        Tab(R.drawable.aj_ic_nav_due, R.string.aj_tab_due) { CareDueFragment() },
        Tab(R.drawable.aj_ic_nav_med, R.string.aj_tab_med) { CareMedFragment() },
        Tab(R.drawable.aj_ic_nav_stock, R.string.aj_tab_stock) { CareStockFragment() },
        Tab(R.drawable.aj_ic_nav_vet, R.string.aj_tab_vet) { CareVetFragment() },
        Tab(R.drawable.aj_ic_nav_archive, R.string.aj_tab_archive) { CareArchiveFragment() },
        Tab(R.drawable.ic_tab_all, R.string.tab_all) { CareAllFragment() },
        Tab(R.drawable.ic_tab_calendar, R.string.tab_promo_calendar_title) { CareCalendarFragment() },
    )

    private lateinit var navItems: List<AjBottomNavItemView>
    private var selected = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_main)
        SystemBars.applySystemBarInsets(findViewById(R.id.bottom_nav_bar), true, false, true, applyBottom = true)

        val row = findViewById<LinearLayout>(R.id.bottom_nav_row)
        navItems = tabs.mapIndexed { i, tab ->
            (row.getChildAt(i) as AjBottomNavItemView).apply {
                bind(tab.icon, getString(tab.label))
                setOnClickListener { selectTab(i) }
            }
        }
        // The tab page resumes with the activity and after any screen above it closes, and it may
        // have changed the tasks, so the dot follows.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) = refreshOverdueDot()
        }, false)
        selectTab(savedInstanceState?.getInt(KEY_SELECTED_TAB) ?: 0)
        if (savedInstanceState == null) startFirstLaunchFlow()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_SELECTED_TAB, selected)
    }

    /** Privacy guide until agreed (disagree closes the app), then onboarding until completed. */
    private fun startFirstLaunchFlow() {
        if (MMKVStore.getInt(KEY_PRIVACY_AGREED, 0) == 1) {
            openOnboardingIfNeeded()
            return
        }
        PrivacyGuideDialog.show(
            this,
            onAgreed = {
                MMKVStore.putInt(KEY_PRIVACY_AGREED, 1)
                openOnboardingIfNeeded()
            },
            onDisagreed = { finish() },
        )
    }

    private fun openOnboardingIfNeeded() {
        if (!OnboardingPrefs.isCompleted()) OnboardingActivity.start(this)
    }

    private fun selectTab(index: Int) {
        navItems.forEachIndexed { i, item -> item.isSelected = i == index }
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (index == selected && current != null) return
        selected = index
        // After recreation the FragmentManager has already restored the page of this tab.
        if (current == null || current.tag != tabTag(index)) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, tabs[index].create(), tabTag(index))
                .commit()
        }
    }

    private fun refreshOverdueDot() {
        navItems[0].setOverdueDot(CareTaskStore.overdueTaskCount() > 0)
    }

    private fun tabTag(index: Int) = "tab_$index"

    companion object {
        const val KEY_PRIVACY_AGREED = "privacy_guide_agreed"
        private const val KEY_SELECTED_TAB = "selected_tab"
    }
}
