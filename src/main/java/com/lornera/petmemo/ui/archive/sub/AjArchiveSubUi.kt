/*
 * Builds the archive sub-pages' views in code rather than from layouts: a scrolling page,
 * accent-striped cards, filled and outlined pill buttons, selectable chips, small tags, text
 * inputs, empty-state cards and a clipboard helper. Sizes go through dp, which turns
 * density-independent units into whole pixels for the current screen. The pieces nest: makePage
 * and makeCard each return an outer view to attach and an inner LinearLayout to fill.
 * makeEmptyState is itself a makeCard holding text and an optional makePrimaryBtn. Colors come
 * from app color resources, so every builder needs a Context that can resolve them.
 */
package com.lornera.petmemo.ui.archive.sub

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.lornera.petmemo.R

/** 档案子页共用的纯代码控件：卡片、按钮、标签、输入框与空态。 */
object AjArchiveSubUi {

    /**
     * Truncates rather than rounds: at density 2.625, dp(ctx, 14) is 36.75 and returns 36 pixels.
     */
    fun dp(ctx: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

    /** 复制到剪贴板并提示。 */
    fun copyText(ctx: Context, label: String, text: String) {
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces whatever primary clip was there; the label describes the clip and the text is
        // what gets pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(ctx, R.string.aj_sub_copied, Toast.LENGTH_SHORT).show()
    }

    /** 子页骨架：浅灰底、可滚动的纵向容器。返回 (页面根, 内容容器)，内容加到后者。 */
    fun makePage(ctx: Context): Pair<View, LinearLayout> {
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Bottom padding is 32dp against 16dp on the other sides, leaving extra room under the
            // last item.
            setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 32))
        }
        val page = ScrollView(ctx).apply {
            // Lets the content column stretch to the viewport's height when the page holds little.
            isFillViewport = true
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.aj_surface_sunken))
            addView(content)
        }
        return page to content
    }

    /**
     * 白底圆角卡片；accentRes 非空时左侧加一条色带。返回 (卡片, 内容容器)，内容加到后者。
     */
    fun makeCard(ctx: Context, @ColorRes accentRes: Int?): Pair<View, LinearLayout> {
        val card = MaterialCardView(ctx).apply {
            radius = dp(ctx, 14).toFloat()
            cardElevation = 0f
            setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.aj_surface))
            // These are LinearLayout params with a 12dp bottom margin, so cards are meant to go
            // into a LinearLayout column and sit 12dp apart.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(ctx, 12) }
        }
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        if (accentRes != null) {
            row.addView(View(ctx).apply {
                setBackgroundColor(ContextCompat.getColor(ctx, accentRes))
                // A 4dp-wide strip as tall as the row. It is added before the content, so it sits
                // on the left edge.
                layoutParams = LinearLayout.LayoutParams(dp(ctx, 4), MATCH_PARENT)
            })
        }
        val inner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
            // Zero width with weight 1 makes the content take all the row width left after the
            // strip, or the full width when there is no strip.
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        row.addView(inner)
        card.addView(row)
        return card to inner
    }

    fun makePrimaryBtn(ctx: Context, text: String, onClick: () -> Unit): TextView =
        makeButton(ctx, text, filled = true, onClick = onClick)

    fun makeOutlineBtn(ctx: Context, text: String, onClick: () -> Unit): TextView =
        makeButton(ctx, text, filled = false, onClick = onClick)

    /**
     * Shared by both public button builders. Filled draws a brand-color fill with white text;
     * outline draws a 1dp brand-color stroke with brand-color text. Both use a 20dp corner radius.
     */
    private fun makeButton(ctx: Context, text: String, filled: Boolean, onClick: () -> Unit): TextView {
        val brand = ContextCompat.getColor(ctx, R.color.brand_primary)
        return TextView(ctx).apply {
            this.text = text
            textSize = 14f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(if (filled) ContextCompat.getColor(ctx, R.color.white) else brand)
            background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 20).toFloat()
                if (filled) setColor(brand) else setStroke(dp(ctx, 1), brand)
            }
            setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            setOnClickListener { onClick() }
        }
    }

    /** 可选中的筛选胶囊，选中为品牌色实底白字。 */
    fun makeChip(ctx: Context, text: String, selected: Boolean, onClick: () -> Unit): TextView {
        val brand = ContextCompat.getColor(ctx, R.color.brand_primary)
        return TextView(ctx).apply {
            this.text = text
            textSize = 13f
            // Sets the view's selected state as well as its colors, so code reading isSelected
            // sees the same choice.
            isSelected = selected
            setTextColor(if (selected) ContextCompat.getColor(ctx, R.color.white) else ContextCompat.getColor(ctx, R.color.aj_ink_soft))
            background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 16).toFloat()
                if (selected) setColor(brand) else {
                    setColor(ContextCompat.getColor(ctx, R.color.aj_surface))
                    setStroke(dp(ctx, 1), ContextCompat.getColor(ctx, R.color.aj_chart_grid))
                }
            }
            setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
            // An 8dp end margin spaces chips placed side by side in a horizontal LinearLayout.
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(ctx, 8) }
            setOnClickListener { onClick() }
        }
    }

    /**
     * bg and fg are resolved color ints, not resource ids as in the other builders.
     */
    fun makeTag(ctx: Context, text: String, bg: Int, fg: Int): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 11f
        setTextColor(fg)
        background = GradientDrawable().apply {
            cornerRadius = dp(ctx, 8).toFloat()
            setColor(bg)
        }
        setPadding(dp(ctx, 8), dp(ctx, 2), dp(ctx, 8), dp(ctx, 2))
    }

    fun makeInput(ctx: Context, hint: String, text: String, inputType: Int = InputType.TYPE_CLASS_TEXT): EditText =
        EditText(ctx).apply {
            this.hint = hint
            setText(text)
            // The multi-line flag is added only when the starting text already holds a line break.
            // Callers that need multi-line input on empty text pass the flag themselves, as the
            // vaccine import dialog does.
            this.inputType = if (text.contains('\n')) inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE else inputType
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 6) }
        }

    /** 空态卡：标题、说明，可带一个行动按钮。 */
    fun makeEmptyState(
        ctx: Context,
        title: String,
        desc: String,
        actionText: String? = null,
        onAction: (() -> Unit)? = null,
    ): View {
        val (card, inner) = makeCard(ctx, null)
        inner.gravity = Gravity.CENTER_HORIZONTAL
        inner.addView(TextView(ctx).apply {
            text = title
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
        })
        inner.addView(TextView(ctx).apply {
            text = desc
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
            setPadding(0, dp(ctx, 6), 0, 0)
        })
        // The button appears only when both the label and the callback are given; either one alone
        // shows no button.
        if (actionText != null && onAction != null) {
            inner.addView(makePrimaryBtn(ctx, actionText, onAction).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 12) }
            })
        }
        return card
    }
}
