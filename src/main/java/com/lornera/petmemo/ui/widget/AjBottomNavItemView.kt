/*
 * Builds a bottom navigation tab entirely in code: a vertical LinearLayout holds a badge frame on
 * top and a text label underneath. Inside the badge frame sits a fixed-size icon frame, which
 * stacks a coloured block behind the tinted icon, and a small badge pinned to the top-end corner.
 * The field navSelected mirrors the View selected state. applySelected repaints the block, icon
 * tint and label colour from it, and runs after construction, after bind and after every
 * setSelected call. setBadge and setOverdueDot share a single badge TextView.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R

/** 底栏 Tab 项：选中时显示背景色块，图标与文字切换为选中色；右上角可显示角标。 */
class AjBottomNavItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * INVISIBLE rather than GONE, so switching selection does not change the frame's layout.
     */
    private val block = View(context).apply {
        val size = resources.getDimensionPixelSize(R.dimen.nav_block_size)
        layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
        setBackgroundResource(R.drawable.aj_bg_nav_block)
        visibility = View.INVISIBLE
    }

    private val icon = ImageView(context).apply {
        val size = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
    }

    /**
     * Same size as the block, so the block fills the frame and the icon sits centred on it.
     */
    private val iconHost = FrameLayout(context).apply {
        val size = resources.getDimensionPixelSize(R.dimen.nav_block_size)
        layoutParams = LayoutParams(size, size)
        addView(block)
        addView(icon)
    }

    private val label = TextView(context).apply {
        textSize = 11f
        includeFontPadding = false
        isSingleLine = true
    }

    /**
     * Starts GONE, so a tab shows no badge until setBadge or setOverdueDot makes it visible.
     */
    private val badge = TextView(context).apply {
        textSize = 9f
        setTextColor(ContextCompat.getColor(context, android.R.color.white))
        setBackgroundResource(R.drawable.aj_bg_tag_vaccine)
        visibility = View.GONE
        setPadding(dp(4), dp(1), dp(4), dp(1))
    }

    /**
     * Wraps the icon frame so the badge can overlap the icon area's top-end corner instead of
     * taking its own space.
     */
    private val badgeHost = FrameLayout(context).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(iconHost)
        addView(
            badge,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END,
            ),
        )
    }

    /**
     * Separate copy of the selected flag that applySelected reads.
     */
    private var navSelected = false

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        val ripple = TypedValue()
        // The ripple is applied only if the theme resolves selectableItemBackground; otherwise the
        // tab keeps no background.
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
            background = ContextCompat.getDrawable(context, ripple.resourceId)
        }
        setPadding(0, dp(4), 0, dp(6))
        addView(badgeHost)
        addView(
            label,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(2)
            },
        )
        // Paints the initial unselected look before bind is called.
        applySelected()
    }

    fun bind(iconRes: Int, text: String) {
        icon.setImageResource(iconRes)
        label.text = text
        // Re-run so a newly set icon gets the tint for the current selection.
        applySelected()
    }

    override fun setSelected(selected: Boolean) {
        // The super call keeps View state and drawable states in sync, and the local flag drives
        // the custom colours.
        super.setSelected(selected)
        navSelected = selected
        applySelected()
    }

    fun setBadge(count: Int) {
        // Zero or negative hides the badge; 7 shows "7", and 150 shows "99+".
        if (count <= 0) {
            badge.visibility = View.GONE
        } else {
            badge.visibility = View.VISIBLE
            badge.text = if (count > 99) "99+" else count.toString()
        }
    }

    /**
     * The dot is the same badge with empty text. Showing it replaces any count text with nothing,
     * and it also reapplies the badge background.
     */
    fun setOverdueDot(visible: Boolean) {
        if (visible) {
            badge.visibility = View.VISIBLE
            badge.text = ""
            badge.setBackgroundResource(R.drawable.aj_bg_tag_vaccine)
        } else if (badge.text.isNullOrEmpty()) {
            // Only hide when no count badge is shown
            badge.visibility = View.GONE
        }
    }

    private fun applySelected() {
        // Selected tabs show the block, a white icon and brand-coloured text; unselected tabs hide
        // the block and use the faint ink colour for both.
        block.visibility = if (navSelected) View.VISIBLE else View.INVISIBLE
        icon.setColorFilter(
            ContextCompat.getColor(
                context,
                if (navSelected) android.R.color.white else R.color.aj_ink_faint
            )
        )
        label.setTextColor(
            ContextCompat.getColor(
                context,
                if (navSelected) R.color.brand_primary else R.color.aj_ink_faint
            )
        )
    }

    /**
     * Converts dp to pixels and truncates, so 1 dp at density 1.5 gives 1 px.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        v.toFloat(),
        resources.displayMetrics
    ).toInt()
}
