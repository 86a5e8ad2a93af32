/*
 * Runs a swipeable first-launch introduction of five static pages in a ViewPager2, with a row of
 * dot views and next/skip buttons. The page-change callback keeps the dots and buttons in step
 * with the current page, whether the user swipes or taps next. Skip, next on the last page and
 * system back all end in finishOnboarding, which makes sure a pet exists, marks onboarding done
 * and finishes with RESULT_OK. The dots are found again by their "dot_i" tags, so setupIndicators
 * must run before any updateIndicator call.
 */
package com.lornera.petmemo.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lornera.petmemo.R
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.SystemBars

/**
 * 首启引导：多页横滑，含跳过与完成按钮。
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * Holds only resource ids: one drawable and two strings, resolved when a page is bound.
     */
    data class OnboardingPage(val imageRes: Int, val titleRes: Int, val subtitleRes: Int)

    /**
     * The order of this list is the page order, and its size drives the dot count, the last-page
     * checks and the adapter item count.
     */
    private val pages by lazy {
        listOf(
            OnboardingPage(R.drawable.aj_img_onboard_1, R.string.aj_onboard_step_profile, R.string.onboarding_sub_1),
            OnboardingPage(R.drawable.aj_img_onboard_2, R.string.aj_onboard_step_vaccine, R.string.onboarding_sub_2),
            OnboardingPage(R.drawable.aj_img_onboard_3, R.string.aj_onboard_step_stock, R.string.onboarding_sub_3),
            OnboardingPage(R.drawable.aj_img_onboard_3, R.string.aj_onboard_step_vet, R.string.onboarding_sub_2),
            OnboardingPage(R.drawable.aj_img_onboard_1, R.string.aj_onboard_step_privacy, R.string.onboarding_sub_1),
        )
    }

    private lateinit var pager: ViewPager2
    private lateinit var indicator: View
    private lateinit var nextButton: TextView
    private lateinit var skipButton: TextView

    /**
     * This callback is enabled from the start, so back never steps to the previous page; it always
     * ends onboarding and marks it completed.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            finishOnboarding()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_onboarding)
        // Registering with this activity as the lifecycle owner ties the callback's lifetime to
        // the activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, backCallback)

        skipButton = findViewById(R.id.btn_onboarding_skip)
        // Only the left and right insets are applied to the skip button; the top and bottom insets
        // are not.
        SystemBars.applySystemBarInsets(skipButton, applyLeft = true, applyTop = false, applyRight = true)
        pager = findViewById(R.id.vp_onboarding)
        indicator = findViewById(R.id.ll_onboarding_indicator)
        nextButton = findViewById(R.id.btn_onboarding_next)

        // The dots must exist before the first updateIndicator call below, or that call finds no
        // tagged views.
        setupIndicators()

        pager.adapter = OnboardingPagerAdapter(pages)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateIndicator(position)
                updateNextButton(position)
            }
        })

        skipButton.setOnClickListener { finishOnboarding() }
        nextButton.setOnClickListener {
            // With five pages, positions 0 to 3 advance one page and position 4 finishes.
            if (pager.currentItem < pages.size - 1) {
                pager.currentItem = pager.currentItem + 1
            } else {
                finishOnboarding()
            }
        }

        // Sets the initial dot and button state directly instead of waiting for the callback.
        updateIndicator(0)
        updateNextButton(0)
    }

    private fun setupIndicators() {
        // The cast assumes the layout's indicator view is a LinearLayout; any other type throws
        // here.
        val container = indicator as LinearLayout
        container.removeAllViews()
        // Converts dp to px. At density 2.0 the gap is 12 px and each dot is 16 px square.
        val margin = (6 * resources.displayMetrics.density).toInt()
        for (i in pages.indices) {
            val dot = View(this).apply {
                tag = "dot_$i"
                val lp = LinearLayout.LayoutParams(
                    (8 * resources.displayMetrics.density).toInt(),
                    (8 * resources.displayMetrics.density).toInt()
                )
                // Only the last dot gets no end margin, so the row has no trailing gap.
                if (i < pages.size - 1) {
                    lp.marginEnd = margin
                }
                layoutParams = lp
                setBackgroundResource(R.drawable.bg_dot_inactive)
            }
            container.addView(dot)
        }
    }

    private fun updateIndicator(position: Int) {
        for (i in pages.indices) {
            // A dot with no matching tag is skipped quietly through the safe call.
            val dot = indicator.findViewWithTag<View>("dot_$i")
            dot?.setBackgroundResource(
                if (i == position) R.drawable.bg_dot_active else R.drawable.bg_dot_inactive
            )
        }
    }

    private fun updateNextButton(position: Int) {
        nextButton.text = getString(
            if (position == pages.size - 1) R.string.onboarding_start else R.string.onboarding_next
        )
        // INVISIBLE, unlike GONE, keeps the skip button's space, so the rest of the layout does
        // not shift on the last page.
        skipButton.visibility = if (position == pages.size - 1) View.INVISIBLE else View.VISIBLE
    }

    private fun finishOnboarding() {
        // A pet record is ensured before onboarding is marked completed.
        AjPetStore.ensurePet()
        OnboardingPrefs.markCompleted()
        setResult(Activity.RESULT_OK)
        finish()
    }

    /** 引导页适配器，纯 View，无 Fragment。 */
    private class OnboardingPagerAdapter(
        private val pages: List<OnboardingPage>
    ) : RecyclerView.Adapter<OnboardingPagerAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_onboarding_page, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(pages[position])
        }

        override fun getItemCount(): Int = pages.size

        /**
         * Looks up the three child views once per holder, so bind only sets resources.
         */
        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imageView: ImageView = itemView.findViewById(R.id.iv_onboarding_image)
            private val titleView: TextView = itemView.findViewById(R.id.tv_onboarding_title)
            private val subView: TextView = itemView.findViewById(R.id.tv_onboarding_subtitle)

            fun bind(page: OnboardingPage) {
                imageView.setImageResource(page.imageRes)
                titleView.setText(page.titleRes)
                subView.setText(page.subtitleRes)
            }
        }
    }

    companion object {
        /**
         * Starts with plain startActivity, so the launching activity gets no result callback for
         * this start.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, OnboardingActivity::class.java))
        }
    }
}
