/*
 * Hosts one archive sub-screen chosen by the archive_type string extra. onCreate maps that string
 * to a top bar colour, a title, a subtitle and an optional action button label, and on first
 * creation it places the matching fragment in the container. The action button forwards taps to
 * the fragment currently in the container, but only if that fragment implements
 * HostActionListener. A missing or unknown type shows the generic archive title, the brand colour
 * and no button, and it loads the vaccine fragment.
 */
package com.lornera.petmemo.ui.archive

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.archive.sub.ArchiveAdherenceFragment
import com.lornera.petmemo.ui.archive.sub.ArchiveHandoverFragment
import com.lornera.petmemo.ui.archive.sub.ArchiveLabFragment
import com.lornera.petmemo.ui.archive.sub.ArchiveMedHistoryFragment
import com.lornera.petmemo.ui.archive.sub.ArchiveMedicalFragment
import com.lornera.petmemo.ui.archive.sub.ArchiveSopFragment
import com.lornera.petmemo.ui.archive.sub.ArchiveVaccineFragment
import com.lornera.petmemo.ui.archive.sub.ArchiveWeeklyReportFragment
import com.lornera.petmemo.ui.archive.sub.ArchiveWeightFragment
import com.lornera.petmemo.util.SystemBars

/**
 * 档案子页宿主 Activity。
 * 通过 Intent extra EXTRA_TYPE 指定子类型，加载对应 Fragment。
 */
class AjArchiveHostActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TYPE = "archive_type"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_archive_host)
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.root), true, true, true)

        // A missing extra becomes an empty string, which matches no branch and falls into else in
        // both mappings.
        val type = intent.getStringExtra(EXTRA_TYPE) ?: ""
        // Example: "sop" gives the SOP title, subtitle and colour plus a fixed new-SOP label.
        // "adherence" gives a null label, which later hides the button.
        val (titleRes, subtitleRes, colorRes, actionText) = when (type) {
            "weight" -> Quad(R.string.aj_archive_weight, R.string.aj_sub_weight_sub, R.color.aj_archive_weight, getString(R.string.aj_sub_export))
            "vaccine" -> Quad(R.string.aj_archive_vaccine, R.string.aj_sub_vaccine_sub, R.color.aj_archive_vaccine, getString(R.string.aj_sub_export))
            "lab" -> Quad(R.string.aj_archive_lab, R.string.aj_sub_lab_sub, R.color.aj_archive_lab, getString(R.string.aj_sub_export))
            "med" -> Quad(R.string.aj_archive_med, R.string.aj_sub_med_sub, R.color.aj_archive_med, getString(R.string.aj_sub_export))
            "sop" -> Quad(R.string.aj_archive_sop, R.string.aj_sub_sop_sub, R.color.aj_archive_sop, "+ 新建SOP")
            "weekly" -> Quad(R.string.aj_archive_weekly, R.string.aj_sub_weekly_sub, R.color.aj_status_today, getString(R.string.aj_sub_export))
            "adherence" -> Quad(R.string.aj_archive_adherence, R.string.aj_sub_adherence_sub, R.color.aj_adherence_target, null)
            "handover" -> Quad(R.string.aj_archive_handover, R.string.aj_sub_handover_sub, R.color.aj_archive_medical, "寄养全流程")
            "medical" -> Quad(R.string.aj_archive_medical, R.string.aj_sub_medical_sub, R.color.aj_archive_medical, getString(R.string.aj_sub_export))
            else -> Quad(R.string.aj_archive_title, R.string.aj_tab_archive, R.color.brand_primary, null)
        }

        findViewById<View>(R.id.v_host_top_bar).setBackgroundColor(ContextCompat.getColor(this, colorRes))
        findViewById<TextView>(R.id.tv_host_title).setText(titleRes)
        findViewById<TextView>(R.id.tv_host_subtitle).setText(subtitleRes)
        findViewById<View>(R.id.btn_host_back).setOnClickListener { finish() }

        val btnAction = findViewById<TextView>(R.id.btn_host_action)
        if (actionText != null) {
            btnAction.visibility = View.VISIBLE
            btnAction.text = actionText
            // The fragment is looked up at click time rather than captured here, so the tap still
            // reaches the fragment that the fragment manager restored after recreation.
            btnAction.setOnClickListener {
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_archive_container)
                if (fragment is HostActionListener) {
                    fragment.onHostActionClick()
                }
            }
        } else {
            btnAction.visibility = View.GONE
        }

        // On recreation, the fragment manager restores the previous fragment itself. Committing
        // again would replace it with a fresh instance and lose its state.
        if (savedInstanceState == null) {
            // This mapping switches on the same type strings as the header mapping above. A type
            // added to only one of them gets a header that does not match its content.
            val fragment = when (type) {
                "weight" -> ArchiveWeightFragment()
                "vaccine" -> ArchiveVaccineFragment()
                "lab" -> ArchiveLabFragment()
                "med" -> ArchiveMedHistoryFragment()
                "sop" -> ArchiveSopFragment()
                "weekly" -> ArchiveWeeklyReportFragment()
                "adherence" -> ArchiveAdherenceFragment()
                "handover" -> ArchiveHandoverFragment()
                "medical" -> ArchiveMedicalFragment()
                else -> ArchiveVaccineFragment()
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_archive_container, fragment)
                .commit()
        }
    }

    /**
     * Destructured by position in onCreate, so reordering these properties would silently swap the
     * title, subtitle and colour resource ids.
     */
    private data class Quad(
        val titleRes: Int,
        val subtitleRes: Int,
        val colorRes: Int,
        val actionText: String?
    )

    /** 子 Fragment 若需响应右上角按钮，实现此接口。 */
    interface HostActionListener {
        /**
         * Called only from the host action button, which is visible only when the type supplied a
         * non-null label.
         */
        fun onHostActionClick()
    }
}
