/*
 * Lets the user pick a species and an age from two radio groups and shows the matching
 * preventive-care items from CarePreventiveCatalog.preview as a checklist, all ticked by default.
 * Each CheckBox carries its PreviewItem in its tag, so the checklist container is the only record
 * of what is chosen. On confirm, the ticked items go to CareTaskStore.addPreventiveTasks and the
 * screen closes.
 */
package com.lornera.petmemo.ui.onboarding

import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lornera.petmemo.R
import com.lornera.petmemo.util.CarePreventiveCatalog
import com.lornera.petmemo.util.CareTaskStore

class CarePreventiveWizardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preventive_wizard)

        val rgSpecies = findViewById<RadioGroup>(R.id.rg_species)
        val rgAge = findViewById<RadioGroup>(R.id.rg_age)
        val container = findViewById<LinearLayout>(R.id.ll_preventive_checklist)

        // Empties and refills the checklist from the current radio choices. It runs once at start
        // and on every radio change, so any ticks the user changed are reset when species or age
        // changes.
        fun rebuild() {
            container.removeAllViews()
            // With nothing checked, checkedRadioButtonId is View.NO_ID, findViewById returns null,
            // and the default species label is used.
            val species = rgSpecies.findViewById<RadioButton>(rgSpecies.checkedRadioButtonId)?.text?.toString() ?: "猫"
            // The catalog receives only the first character of the chosen age button's text.
            val age = rgAge.findViewById<RadioButton>(rgAge.checkedRadioButtonId)?.text?.toString()?.take(1) ?: "成"
            CarePreventiveCatalog.preview(species, age).forEach { item ->
                CheckBox(this).apply {
                    text = "${item.title}（${CareTaskStore.repeatLabel(item.repeat)}）"
                    isChecked = true
                    // Storing the item here lets confirm read it back without a separate list kept
                    // in step with the views.
                    tag = item
                    container.addView(this)
                }
            }
        }

        rgSpecies.setOnCheckedChangeListener { _, _ -> rebuild() }
        rgAge.setOnCheckedChangeListener { _, _ -> rebuild() }
        rebuild()

        findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            val selected = mutableListOf<CarePreventiveCatalog.PreviewItem>()
            for (i in 0 until container.childCount) {
                // Children that are not CheckBoxes, or whose tag is not a PreviewItem, are
                // skipped.
                val cb = container.getChildAt(i) as? CheckBox ?: continue
                if (cb.isChecked) {
                    (cb.tag as? CarePreventiveCatalog.PreviewItem)?.let { selected.add(it) }
                }
            }
            // This runs even when nothing is ticked, in which case the list is empty.
            CareTaskStore.addPreventiveTasks(selected)
            Toast.makeText(this, R.string.care_preventive_added, Toast.LENGTH_SHORT).show()
            finish()
        }
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener { finish() }
    }
}
