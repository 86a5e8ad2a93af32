package com.lornera.petmemo.ui.care

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lornera.petmemo.R
import com.lornera.petmemo.ui.archive.AjArchiveHostActivity
import com.lornera.petmemo.ui.archive.HandoverFlowActivity
import com.lornera.petmemo.ui.archive.ImmunityPassportActivity
import com.lornera.petmemo.util.AjHandoverStore
import com.lornera.petmemo.util.AjPassportStore
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator

import java.util.Locale

/**
 * Archive tab with two modes: a 3-column folder grid of per-category counts, and a searchable
 * timeline that merges records from several stores. timelineMode selects which one is shown.
 */
class CareArchiveFragment : CareTabPageFragment() {

    override fun backgroundRes() = R.drawable.img_bg_profile
    override fun promoRes() = R.drawable.img_tab_promo_mine
    override fun promoTitleRes() = R.string.aj_archive_title
    override fun promoSubtitleRes() = R.string.aj_tab_archive

    private lateinit var petId: String
    private lateinit var rvFolders: RecyclerView
    private lateinit var rvTimeline: RecyclerView
    private lateinit var timelineAdapter: RecyclerView.Adapter<TimelineVH>
    private lateinit var emptyView: View
    private lateinit var tvEmpty: TextView
    private lateinit var btnFolders: TextView
    private lateinit var btnTimeline: TextView

    /**
     * False shows the folder grid. It is also the starting mode, because nothing restores it from
     * saved state.
     */
    private var timelineMode: Boolean = false
    /**
     * Trimmed search text. An empty value means the timeline is not filtered.
     */
    private var keyword: String = ""

    data class ArchiveCard(
        val type: String,
        val titleRes: Int,
        val colorRes: Int,
        val count: () -> Int
    )

    data class TimelineEvent(
        val timestamp: Long,
        val category: String,
        val title: String,
        val detail: String,
        val colorRes: Int,
        val targetType: String
    )

    /**
     * Backing list for timelineAdapter. refreshTimeline replaces its whole contents on each call.
     */
    private val timelineItems = mutableListOf<TimelineEvent>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_care_archive, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bindPromo(view)
        // Every folder count and timeline event below reads this one petId. It is fixed once per
        // view creation.
        petId = AjPetStore.ensurePet().id

        rvFolders = view.findViewById(R.id.rv_archive)
        rvTimeline = view.findViewById(R.id.rv_archive_timeline)
        emptyView = view.findViewById(R.id.ll_archive_empty)
        tvEmpty = view.findViewById(R.id.tv_archive_empty)
        btnFolders = view.findViewById(R.id.btn_archive_mode_folders)
        btnTimeline = view.findViewById(R.id.btn_archive_mode_timeline)

        view.findViewById<View>(R.id.btn_archive_passport).setOnClickListener {
            startActivity(Intent(requireContext(), ImmunityPassportActivity::class.java))
        }
        
        view.findViewById<View>(R.id.btn_archive_handover).setOnClickListener {
            startActivity(Intent(requireContext(), HandoverFlowActivity::class.java))
        }

        // Counts are lambdas, so each bind queries the store again. The notifyDataSetChanged calls
        // in onResume and after seeding are what update the numbers. For "lab", two medical
        // records with 3 and 2 exam items show 5. "handover" adds the ArchiveStore and
        // AjHandoverStore totals.
        val list = listOf(
            ArchiveCard("vaccine", R.string.aj_archive_vaccine, R.color.aj_archive_vaccine) { ArchiveStore.vaccines(petId).size },
            ArchiveCard("medical", R.string.aj_archive_medical, R.color.aj_archive_medical) { ArchiveStore.medicalRecords(petId).size },
            ArchiveCard("weight", R.string.aj_archive_weight, R.color.aj_archive_weight) { ArchiveStore.weightRecords(petId).size },
            ArchiveCard("med", R.string.aj_archive_med, R.color.aj_archive_med) { ArchiveStore.adherenceLogs(petId, 0L).size },
            ArchiveCard("lab", R.string.aj_archive_lab, R.color.aj_archive_lab) { ArchiveStore.medicalRecords(petId).sumOf { it.examItems.size } },
            ArchiveCard("sop", R.string.aj_archive_sop, R.color.aj_archive_sop) { ArchiveStore.sops().size },
            ArchiveCard("adherence", R.string.aj_archive_adherence, R.color.aj_adherence_target) { ArchiveStore.adherenceLogs(petId, 0L).size },
            ArchiveCard("handover", R.string.aj_archive_handover, R.color.aj_archive_medical) { ArchiveStore.handovers(petId).size + AjHandoverStore.orders(petId).size },
            ArchiveCard("weekly", R.string.aj_archive_weekly, R.color.aj_status_today) { 4 }
        )
        
        // The 9 cards fill 3 rows of 3.
        rvFolders.layoutManager = GridLayoutManager(requireContext(), 3)
        rvFolders.adapter = object : RecyclerView.Adapter<VH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
                VH(LayoutInflater.from(parent.context).inflate(R.layout.item_archive_card, parent, false))

            override fun onBindViewHolder(holder: VH, position: Int) {
                val card = list[position]
                holder.tagBar.setBackgroundColor(ContextCompat.getColor(requireContext(), card.colorRes))
                holder.title.setText(card.titleRes)
                holder.count.text = getString(R.string.aj_archive_count_fmt, card.count())
                holder.itemView.setOnClickListener {
                    startActivity(
                        Intent(requireContext(), AjArchiveHostActivity::class.java)
                            .putExtra(AjArchiveHostActivity.EXTRA_TYPE, card.type)
                    )
                }
            }

            override fun getItemCount(): Int = list.size
        }

        // Timeline rows are built in code rather than inflated. TimelineVH keeps direct references
        // to the bar and the two TextViews, so binding needs no lookups.
        timelineAdapter = object : RecyclerView.Adapter<TimelineVH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineVH {
                val ctx = parent.context
                val density = ctx.resources.displayMetrics.density
                // Converts dp to pixels. At density 2.0, 8dp gives 16px, 12dp gives 24px and 4dp
                // gives 8px. toInt truncates, so at density 1.5, 4dp gives 6px.
                val padding8dp = (8 * density).toInt()
                val padding12dp = (12 * density).toInt()
                val height4dp = (4 * density).toInt()

                val root = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(R.drawable.aj_bg_task_card)
                    elevation = 2f
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = padding8dp }
                }

                val bar = View(ctx).apply {
                    id = android.R.id.icon
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height4dp
                    )
                }

                val contentLayout = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(padding12dp, padding12dp, padding12dp, padding12dp)
                }

                val titleTv = TextView(ctx).apply {
                    id = android.R.id.text1
                    textSize = 15f
                    setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                }

                val detailTv = TextView(ctx).apply {
                    id = android.R.id.text2
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                    setPadding(0, height4dp, 0, 0)
                }

                contentLayout.addView(titleTv)
                contentLayout.addView(detailTv)

                root.addView(bar)
                root.addView(contentLayout)

                return TimelineVH(root, bar, titleTv, detailTv)
            }

            override fun onBindViewHolder(holder: TimelineVH, position: Int) {
                val event = timelineItems[position]
                holder.bar.setBackgroundColor(ContextCompat.getColor(requireContext(), event.colorRes))
                holder.title.text = "[${event.category}] ${event.title}"
                holder.detail.text = "${CareCalculator.formatDate(event.timestamp)} · ${event.detail}"
                holder.itemView.setOnClickListener {
                    // "passport" and "handover_flow" open their own screens. Any other targetType
                    // is passed as archive_type, in the same way the folder cards do it.
                    when (event.targetType) {
                        "passport" -> startActivity(Intent(requireContext(), ImmunityPassportActivity::class.java))
                        "handover_flow" -> startActivity(Intent(requireContext(), HandoverFlowActivity::class.java))
                        else -> startActivity(
                            Intent(requireContext(), AjArchiveHostActivity::class.java)
                                .putExtra(AjArchiveHostActivity.EXTRA_TYPE, event.targetType)
                        )
                    }
                }
            }

            override fun getItemCount(): Int = timelineItems.size
        }
        rvTimeline.layoutManager = LinearLayoutManager(requireContext())
        rvTimeline.adapter = timelineAdapter

        view.findViewById<EditText>(R.id.et_archive_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Typing text while in folder mode switches to the timeline. updateViewMode already
            // refreshes, so the else branch avoids a second refresh. Clearing the text keeps the
            // current mode and only removes the filter.
            override fun afterTextChanged(s: Editable?) {
                keyword = s?.toString()?.trim().orEmpty()
                if (keyword.isNotEmpty() && !timelineMode) {
                    timelineMode = true
                    updateViewMode()
                } else {
                    refreshTimeline()
                }
            }
        })
        
        btnFolders.setOnClickListener { timelineMode = false; updateViewMode() }
        btnTimeline.setOnClickListener { timelineMode = true; updateViewMode() }

        // Seeding changes both the counts and the events, so both views are refreshed.
        view.findViewById<TextView>(R.id.btn_seed).setOnClickListener {
            val n = ArchiveStore.seedSample(petId)
            Toast.makeText(requireContext(), getString(R.string.aj_seed_done, n), Toast.LENGTH_SHORT).show()
            rvFolders.adapter?.notifyDataSetChanged()
            refreshTimeline()
        }
        
        // Applies the pill styles and visibility for the starting mode, which is folders.
        updateViewMode()
    }

    /**
     * Data may have changed in the screens opened from here, so the counts and the timeline are
     * read again.
     */
    override fun onResume() {
        super.onResume()
        rvFolders.adapter?.notifyDataSetChanged()
        refreshTimeline()
    }

    private fun updateViewMode() {
        val ctx = requireContext()
        if (!timelineMode) {
            btnFolders.setBackgroundResource(R.drawable.aj_bg_pill_button)
            btnFolders.setTextColor(ContextCompat.getColor(ctx, R.color.white))
            btnTimeline.setBackgroundResource(R.drawable.aj_bg_pill_outline)
            btnTimeline.setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
            rvFolders.visibility = View.VISIBLE
            rvTimeline.visibility = View.GONE
            emptyView.visibility = View.GONE
        } else {
            btnTimeline.setBackgroundResource(R.drawable.aj_bg_pill_button)
            btnTimeline.setTextColor(ContextCompat.getColor(ctx, R.color.white))
            btnFolders.setBackgroundResource(R.drawable.aj_bg_pill_outline)
            btnFolders.setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
            rvFolders.visibility = View.GONE
            rvTimeline.visibility = View.VISIBLE
            refreshTimeline()
        }
    }

    private fun refreshTimeline() {
        // Returns early if called before onViewCreated has assigned the lateinit views. Reading
        // them then would throw.
        if (!::rvTimeline.isInitialized) return
        val events = mutableListOf<TimelineEvent>()

        ArchiveStore.vaccines(petId).forEach { vac ->
            events.add(
                TimelineEvent(
                    timestamp = vac.date,
                    category = "疫苗",
                    title = "${vac.vaccineName}（第${vac.doseIndex}针）",
                    detail = "${vac.hospital} · ${vac.manufacturer}",
                    colorRes = R.color.aj_archive_vaccine,
                    targetType = "vaccine"
                )
            )
        }

        ArchiveStore.medicalRecords(petId).forEach { med ->
            val category = if (med.id.startsWith("ho_med_")) "寄养归档" else "病历"
            events.add(
                TimelineEvent(
                    timestamp = med.date,
                    category = category,
                    title = med.diagnosis.ifBlank { med.chiefComplaint },
                    detail = "${med.hospital} · ${med.advice}",
                    colorRes = R.color.aj_archive_medical,
                    targetType = "medical"
                )
            )
        }

        ArchiveStore.weightRecords(petId).forEach { weight ->
            events.add(
                TimelineEvent(
                    timestamp = weight.date,
                    category = "体重",
                    title = "${weight.kg} kg",
                    detail = weight.note.ifBlank { "常规称重" },
                    colorRes = R.color.aj_archive_weight,
                    targetType = "weight"
                )
            )
        }

        // Passport entries whose id starts with "vac_" are left out. Vaccine events are taken from
        // ArchiveStore.vaccines above.
        AjPassportStore.entries(petId)
            .filterNot { it.id.startsWith("vac_") }
            .forEach { entry ->
                events.add(
                    TimelineEvent(
                        timestamp = entry.date,
                        category = entry.category.label,
                        title = "${entry.itemName} · ${entry.brand}",
                        detail = "${entry.hospital} · 有效期至 ${CareCalculator.formatDate(entry.validUntil)}",
                        colorRes = R.color.aj_archive_lab,
                        targetType = "passport"
                    )
                )
            }

        // 引入寄养交接事件历史
        AjHandoverStore.orders(petId).forEach { order ->
            events.add(
                TimelineEvent(
                    timestamp = order.updatedAt,
                    category = "寄养交接",
                    title = "${order.trusteeName.ifBlank { "代养机构" }}（${order.startDate}~${order.endDate}）",
                    detail = "单号 ${order.packetTraceNo.ifBlank { "草稿" }} · 简报 ${order.dailyBriefs.size} 条",
                    colorRes = R.color.brand_primary,
                    targetType = "handover_flow"
                )
            )
        }

        // Locale.ROOT keeps matching independent of the device locale. Under Turkish rules, for
        // example, "I" would lowercase to a dotless i. The query is matched against title, detail
        // and category. A blank keyword keeps every event.
        val query = keyword.lowercase(Locale.ROOT)
        // Filters first and then sorts newest first. sortedByDescending is stable, so events with
        // equal timestamps keep the order in which they were added: vaccines, medical, weight,
        // passport, then handover. Handover orders sort by updatedAt, not by their start date.
        val filtered = events.filter {
            query.isEmpty() ||
                it.title.lowercase(Locale.ROOT).contains(query) ||
                it.detail.lowercase(Locale.ROOT).contains(query) ||
                it.category.lowercase(Locale.ROOT).contains(query)
        }.sortedByDescending { it.timestamp }

        timelineItems.clear()
        timelineItems.addAll(filtered)
        timelineAdapter.notifyDataSetChanged()

        // The empty view is only used in timeline mode. In folder mode, updateViewMode hides it,
        // and the list is still rebuilt so that switching modes shows current data.
        if (timelineMode) {
            emptyView.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
            tvEmpty.setText(R.string.aj_archive_timeline_empty)
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tagBar: View = v.findViewById(R.id.v_archive_tag_bar)
        val title: TextView = v.findViewById(R.id.tv_title)
        val count: TextView = v.findViewById(R.id.tv_count)
    }

    private class TimelineVH(v: View, val bar: View, val title: TextView, val detail: TextView) :
        RecyclerView.ViewHolder(v)
}
