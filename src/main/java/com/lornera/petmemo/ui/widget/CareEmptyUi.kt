/*
 * Fills the empty-state area of a care screen: a hero title and subtitle, and a numbered list of
 * hint steps built from pairs of string resources.
 */
package com.lornera.petmemo.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.lornera.petmemo.R

object CareEmptyUi {

    fun bindHero(root: View, @StringRes titleRes: Int, @StringRes subRes: Int) {
        root.findViewById<TextView>(R.id.tv_empty_hero_title)?.setText(titleRes)
        root.findViewById<TextView>(R.id.tv_empty_hero_sub)?.setText(subRes)
    }

    fun fillSteps(container: LinearLayout, inflater: LayoutInflater, steps: List<Pair<Int, Int>>) {
        // Clears earlier rows so that binding again replaces the list rather than appending to it.
        container.removeAllViews()
        steps.forEachIndexed { i, (titleRes, descRes) ->
            val row = inflater.inflate(R.layout.item_care_hint_step, container, false)
            // Numbers start at 1, so the first pair shows as step 1.
            row.findViewById<TextView>(R.id.tv_step_index).text = (i + 1).toString()
            row.findViewById<TextView>(R.id.tv_step_title).setText(titleRes)
            row.findViewById<TextView>(R.id.tv_step_desc).setText(descRes)
            container.addView(row)
        }
    }
}
