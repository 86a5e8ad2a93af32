/*
 * Keeps a pet's care to-do list, a supplies checklist and a log of completed care, each stored as
 * a JSON string under its own MMKVStore key and parsed with Gson on every read. Each change reads
 * the whole stored value, edits it in memory and writes the whole value back, so no in-memory copy
 * has to be kept in sync. Due times are cut to local midnight whenever a task is written, and
 * every day count (overdue, soon, labels, calendar marks) goes through startOfDay and
 * daysUntilDue. Completing a task first logs a done event, then removes the task or rolls it to
 * its next due date by its repeat. A rhythm is turned into a task at most once, and its id is
 * remembered until undone.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.CareDoneEvent
import com.lornera.petmemo.data.CareRepeat
import com.lornera.petmemo.data.CareStockGroup
import com.lornera.petmemo.data.CareStockItem
import com.lornera.petmemo.data.CareTask
import com.lornera.petmemo.data.CareTaskListFilter
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

object CareTaskStore {

    private val gson = Gson()
    /**
     * Holds the whole task list as one JSON array; readTasks and persist are the only code that
     * touches it.
     */
    private const val KEY_TASKS = "care_tasks_json"
    private const val KEY_STOCK_CHECKED = "care_stock_checked_json"
    /**
     * Holds a JSON array of rhythm ids that already became tasks; read back as a set, so order and
     * duplicates don't matter.
     */
    private const val KEY_RHYTHM_PLACED = "care_rhythm_placed"
    private const val KEY_DONE_EVENTS = "care_done_events_json"
    /**
     * Custom item ids are built as "<groupId>_custom_<uuid>", and isCustomStockItem finds them by
     * this substring alone.
     */
    private const val CUSTOM_ID_PREFIX = "custom_"

    /**
     * Tasks due from 0 to 3 days ahead count as soon; getActionableTasks also takes in overdue
     * ones, while the SOON filter and getStats do not.
     */
    private const val SOON_DAYS = 3

    /**
     * 86,400,000 ms, used only to turn the gap between two midnights into whole days.
     */
    private const val DAY_MILLIS = 24L * 60L * 60L * 1000L

    /** 洗护节奏：点一下变成待办 */
    data class CareRhythm(
        val id: String,
        val title: String,
        val repeat: CareRepeat,
        val note: String,
    )

    /**
     * Counts for a summary view; overdueCount and soonCount don't overlap, since soon starts at 0
     * days.
     */
    data class CareStats(
        val taskTotal: Int,
        val overdueCount: Int,
        val soonCount: Int,
        val stockChecked: Int,
        val stockTotal: Int,
        val doneThisMonth: Int,
    )

    /**
     * Each rhythm's id becomes the task's rhythmId and its key in the placed set, so these ids
     * must stay stable once stored.
     */
    val washRhythms = listOf(
        CareRhythm("rhythm_brush", "梳毛理毛", CareRepeat.WEEK, "长毛加密梳，短毛也别省"),
        CareRhythm("rhythm_nail", "修甲", CareRepeat.MONTH, "见血立刻停手"),
        CareRhythm("rhythm_ear", "耳道清洁", CareRepeat.MONTH, "浅处擦拭即可"),
    )

    /** 物资清单内置分组（宠主自增项见 care_custom_stock_json） */
    private val builtInStockGroups = listOf(
        CareStockGroup(
            id = "wash",
            title = "清洗护理",
            items = listOf(
                CareStockItem("wash_shampoo", "宠物沐浴露"),
                CareStockItem("wash_towel", "吸水毛巾"),
                CareStockItem("wash_brush", "梳子/刷子"),
                CareStockItem("wash_blower", "吹风机（低温）"),
            ),
        ),
        CareStockGroup(
            id = "deworm",
            title = "驱虫",
            items = listOf(
                CareStockItem("deworm_inner", "体内驱虫药"),
                CareStockItem("deworm_outer", "体外滴剂"),
                CareStockItem("deworm_record", "上次驱虫日期便签"),
                CareStockItem("deworm_weight", "体重记录（算药量）"),
            ),
        ),
        CareStockGroup(
            id = "vet",
            title = "看病要带",
            items = listOf(
                CareStockItem("vet_card", "疫苗/病历本"),
                CareStockItem("vet_sample", "便便/尿样（如需要）"),
                CareStockItem("vet_food", "常吃粮小样"),
                CareStockItem("vet_carrier", "航空箱/外出包"),
                CareStockItem("vet_towel", "小毛巾安抚用"),
            ),
        ),
    )

    /**
     * Rebuilt on every access, with each built-in group extended by the custom items saved under
     * its id; this reparses the custom-stock JSON once per group.
     */
    val stockGroups: List<CareStockGroup>
        get() = builtInStockGroups.map { group ->
            group.copy(items = group.items + readCustomStockForGroup(group.id))
        }

    /**
     * sortedBy is stable, so tasks with the same due day keep their stored order.
     */
    fun getTasks(): List<CareTask> = readTasks().sortedBy { it.dueAt }

    fun addTask(
        title: String,
        dueAt: Long,
        repeat: CareRepeat,
        note: String = "",
        templateId: String = "",
        rhythmId: String = "",
    ): CareTask? {
        // A blank title returns null and saves nothing; callers such as placeRhythmToDue rely on
        // that null.
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return null
        // A fresh random id each call, so adding the same title twice gives two separate tasks.
        val task = CareTask(
            id = UUID.randomUUID().toString(),
            title = trimmed,
            dueAt = startOfDay(dueAt),
            repeat = repeat,
            note = note.trim(),
            templateId = templateId,
            rhythmId = rhythmId,
        )
        // Rereads the stored list before appending, so each call in a loop sees the tasks saved by
        // the previous one.
        persist(readTasks() + task)
        return task
    }

    /** 预防养护预览项批量加入待办 */
    fun addPreventiveTasks(items: List<CarePreventiveCatalog.PreviewItem>) {
        // Every offset counts from today's local midnight; for an offsetDays of 14 the task falls
        // due at midnight two weeks from today.
        val base = System.currentTimeMillis()
        // Items whose title trims to empty are skipped by addTask; the collected list of created
        // tasks is not used.
        items.mapNotNull { item ->
            addTask(
                title = item.title,
                dueAt = addDays(base, item.offsetDays),
                repeat = item.repeat,
                note = item.note,
                templateId = item.templateId,
            )
        }
    }

    /** 节奏是否已放进养护待办 */
    fun isRhythmPlaced(id: String): Boolean = id in readRhythmPlaced()

    fun placeRhythmToDue(rhythm: CareRhythm): CareTask? {
        // Returns null both when the rhythm is already placed and when addTask rejects its title.
        if (isRhythmPlaced(rhythm.id)) return null
        // The new task falls due today, so it shows up at once as actionable.
        val task = addTask(
            title = rhythm.title,
            dueAt = System.currentTimeMillis(),
            repeat = rhythm.repeat,
            note = rhythm.note,
            rhythmId = rhythm.id,
        )
        // The id is recorded only after the task exists, so a failed add leaves the rhythm free to
        // place again.
        if (task != null) markRhythmPlaced(rhythm.id)
        return task
    }

    /**
     * Clears the placed mark and deletes every task with this rhythmId, including one that has
     * since rolled forward after completion.
     */
    fun undoRhythmPlace(id: String) {
        val placed = readRhythmPlaced().toMutableSet()
        placed.remove(id)
        MMKVStore.putString(KEY_RHYTHM_PLACED, gson.toJson(placed.toList()))
        persist(readTasks().filterNot { it.rhythmId == id })
    }

    private fun readRhythmPlaced(): Set<String> {
        val raw = MMKVStore.getString(KEY_RHYTHM_PLACED)
        if (raw.isBlank()) return emptySet()
        val type = object : TypeToken<List<String>>() {}.type
        // A parse failure gives an empty set, so every rhythm then reads as not placed.
        val list = runCatching { gson.fromJson<List<String>>(raw, type) }.getOrNull().orEmpty()
        return list.toSet()
    }

    private fun markRhythmPlaced(rhythmId: String) {
        val placed = readRhythmPlaced().toMutableSet()
        placed.add(rhythmId)
        MMKVStore.putString(KEY_RHYTHM_PLACED, gson.toJson(placed.toList()))
    }

    fun getTask(id: String): CareTask? = readTasks().find { it.id == id }

    fun updateTask(task: CareTask) {
        // Replaces by id and cuts the due time to midnight; an unknown id leaves the list as is
        // but it is still written back.
        val list = readTasks().map { if (it.id == task.id) task.copy(dueAt = startOfDay(task.dueAt)) else it }
        persist(list)
    }

    fun deleteTask(id: String) {
        persist(readTasks().filterNot { it.id == id })
    }

    fun completeTask(id: String): Boolean {
        // With no note or date, a one-off task is removed and a repeating one rolls by its own
        // period.
        return completeTaskWithOptions(id, null, null)
    }

    /**
     * 完成养护：记一条完成记录，再按周期滚下一条或移除任务。
     */
    fun completeTaskWithOptions(
        id: String,
        note: String?,
        customNextDueAt: Long?,
    ): Boolean {
        // An unknown id returns false before anything is logged or changed.
        val task = readTasks().find { it.id == id } ?: return false
        // The done event is written before the task changes, so it is counted even when the task
        // is then removed.
        appendDoneEvent(CareDoneEvent(taskId = task.id, title = task.title))
        val list = readTasks().toMutableList()
        // A null or blank note keeps the task's existing note.
        val mergedNote = note?.trim()?.takeIf { it.isNotEmpty() } ?: task.note
        when (task.repeat) {
            CareRepeat.NONE -> {
                // A custom date for a one-off task is used only if it falls after today's
                // midnight; anything later today passes but is then cut back to today. Without
                // such a date the task is deleted.
                if (customNextDueAt != null && customNextDueAt > startOfDay(System.currentTimeMillis())) {
                    val next = task.copy(
                        dueAt = startOfDay(customNextDueAt),
                        note = mergedNote,
                    )
                    list.replaceAll { if (it.id == id) next else it }
                } else {
                    list.removeAll { it.id == id }
                }
            }
            CareRepeat.WEEK -> {
                val next = task.copy(
                    dueAt = if (customNextDueAt != null) startOfDay(customNextDueAt) else addDays(task.dueAt, 7),
                    note = mergedNote,
                )
                list.replaceAll { if (it.id == id) next else it }
            }
            CareRepeat.MONTH -> {
                val next = task.copy(
                    dueAt = if (customNextDueAt != null) startOfDay(customNextDueAt) else addMonths(task.dueAt, 1),
                    note = mergedNote,
                )
                list.replaceAll { if (it.id == id) next else it }
            }
            CareRepeat.QUARTER -> {
                val next = task.copy(
                    dueAt = if (customNextDueAt != null) startOfDay(customNextDueAt) else addMonths(task.dueAt, 3),
                    note = mergedNote,
                )
                list.replaceAll { if (it.id == id) next else it }
            }
        }
        persist(list)
        return true
    }

    fun doneEventsThisWeek(): Int {
        // Counts events logged at or after the start of the week given by CareCalculator.weekStart
        // for the current time.
        val weekStart = CareCalculator.weekStart(System.currentTimeMillis())
        return readDoneEvents().count { it.doneAt >= weekStart }
    }

    fun careCategoryOf(task: CareTask): String {
        // Title, template id and rhythm id are joined and lowercased, so a match in any of them
        // counts. The first matching branch wins: a title with both "驱虫" and "药" lands in "驱虫防护",
        // and every rhythm task lands in "洗护清洁" because its id contains "rhythm".
        val key = "${task.title} ${task.templateId} ${task.rhythmId}".lowercase()
        return when {
            "驱虫" in key || "deworm" in key -> "驱虫防护"
            "疫苗" in key || "vaccine" in key || "狂犬" in key || "三联" in key -> "免疫接种"
            "药" in key || "med" in key -> "日常用药"
            "梳" in key || "澡" in key || "甲" in key || "耳" in key || "牙" in key || "rhythm" in key -> "洗护清洁"
            "体检" in key || "复诊" in key || "vet" in key -> "体检就诊"
            else -> "常规养护"
        }
    }

    fun postponeTask(id: String, days: Int): Boolean {
        val task = getTask(id) ?: return false
        // A negative day count moves the task earlier; updateTask cuts the result to midnight
        // again.
        updateTask(task.copy(dueAt = addDays(task.dueAt, days)))
        return true
    }

    fun getActionableTasks(): List<CareTask> {
        return getTasks().filter { task ->
            val days = daysUntilDue(task.dueAt)
            // No lower bound here, so overdue tasks are included along with those due within 3
            // days.
            days <= SOON_DAYS
        }
    }

    fun getFilteredTasks(filter: CareTaskListFilter): List<CareTask> {
        val all = getTasks()
        return when (filter) {
            CareTaskListFilter.ALL -> all
            // Overdue tasks are excluded here.
            CareTaskListFilter.SOON -> all.filter { daysUntilDue(it.dueAt) in 0..SOON_DAYS }
            CareTaskListFilter.OVERDUE -> all.filter { daysUntilDue(it.dueAt) < 0 }
            CareTaskListFilter.REPEAT_ONLY -> all.filter { it.repeat != CareRepeat.NONE }
        }
    }

    fun overdueTaskCount(): Int = getTasks().count { daysUntilDue(it.dueAt) < 0 }

    /** 某天有待办落点的任务 */
    fun getTasksOnDay(dayMillis: Long): List<CareTask> {
        val day = startOfDay(dayMillis)
        return getTasks().filter { startOfDay(it.dueAt) == day }
    }

    /** 指定月份哪几天有待办 */
    fun daysWithTasksInMonth(year: Int, month: Int): Set<Int> {
        // Calendar.MONTH is zero-based, so callers must pass 0 for January; the result holds
        // day-of-month numbers such as 1 to 31.
        val cal = Calendar.getInstance(TimeZone.getDefault())
        val days = mutableSetOf<Int>()
        getTasks().forEach { task ->
            cal.timeInMillis = task.dueAt
            if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month) {
                days.add(cal.get(Calendar.DAY_OF_MONTH))
            }
        }
        return days
    }

    fun doneEventsThisMonth(): Int {
        // One Calendar is first set to now to take the current year and month, then reused for
        // each event.
        val cal = Calendar.getInstance(TimeZone.getDefault())
        val now = System.currentTimeMillis()
        cal.timeInMillis = now
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH)
        return readDoneEvents().count { event ->
            cal.timeInMillis = event.doneAt
            cal.get(Calendar.YEAR) == y && cal.get(Calendar.MONTH) == m
        }
    }

    fun getStats(): CareStats {
        val tasks = getTasks()
        // Reads and sorts the task list a second time; the count matches filtering `tasks` for
        // negative day counts.
        val overdue = overdueTaskCount()
        val soon = tasks.count { daysUntilDue(it.dueAt) in 0..SOON_DAYS }
        val checked = getCheckedStockIds().size
        // Counts built-in and custom items together; the checked count comes from the stored id
        // set.
        val total = stockGroups.sumOf { it.items.size }
        return CareStats(
            taskTotal = tasks.size,
            overdueCount = overdue,
            soonCount = soon,
            stockChecked = checked,
            stockTotal = total,
            doneThisMonth = doneEventsThisMonth(),
        )
    }

    fun seedSampleTasks() {
        // Seeds only into an empty list, so existing tasks are never mixed with samples.
        if (readTasks().isNotEmpty()) return
        val now = System.currentTimeMillis()
        listOf(
            Triple("梳毛理毛", addDays(now, 0), CareRepeat.WEEK),
            Triple("换水清洁碗", addDays(now, 1), CareRepeat.WEEK),
            Triple("体内驱虫", addDays(now, 5), CareRepeat.MONTH),
            Triple("修剪指甲", addDays(now, -2), CareRepeat.MONTH),
            Triple("年度体检", addMonths(now, 2), CareRepeat.QUARTER),
        ).forEach { (title, time, repeat) ->
            addTask(
                title = title,
                dueAt = time,
                repeat = repeat,
                note = "示例待办，可随意改",
            )
        }
    }

    fun clearAllTasks() {
        // Removes only the task list; the rhythm placed set is kept under its own key.
        MMKVStore.remove(KEY_TASKS)
    }

    fun isStockChecked(itemId: String): Boolean = itemId in getCheckedStockIds()

    fun setStockChecked(itemId: String, checked: Boolean) {
        val checkedSet = getCheckedStockIds().toMutableSet()
        // The set keeps an item from being stored twice however often it is checked.
        if (checked) checkedSet.add(itemId) else checkedSet.remove(itemId)
        MMKVStore.putString(KEY_STOCK_CHECKED, gson.toJson(checkedSet.toList()))
    }

    fun clearStockChecksForGroup(groupId: String) {
        // An unknown group gives an empty id set, so nothing is unchecked, though the set is still
        // written back.
        val groupItemIds = stockGroups.find { it.id == groupId }?.items?.map { it.id }.orEmpty().toSet()
        val kept = getCheckedStockIds().filterNot { it in groupItemIds }.toSet()
        MMKVStore.putString(KEY_STOCK_CHECKED, gson.toJson(kept.toList()))
    }

    fun isCustomStockItem(itemId: String): Boolean = itemId.contains(CUSTOM_ID_PREFIX)

    /**
     * 宠主自增物资；groupId 用 `wash`/`deworm`/`vet` 等。
     * @return 新建项；为空表示入参无效
     */
    fun addCustomStockItem(groupId: String, label: String): CareStockItem? {
        val trimmed = label.trim()
        if (trimmed.isEmpty()) return null
        // Only built-in group ids are accepted, so custom items can't create a new group.
        if (builtInStockGroups.none { it.id == groupId }) return null
        val item = CareStockItem(
            id = "${groupId}_custom_${UUID.randomUUID()}",
            label = trimmed,
        )
        val map = readCustomStockMap().toMutableMap()
        val list = (map[groupId] ?: emptyList()).toMutableList()
        list.add(item)
        map[groupId] = list
        persistCustomStock(map)
        return item
    }

    /** 仅删除宠主自增项；内置项传入则返回 false */
    fun deleteCustomStockItem(itemId: String): Boolean {
        if (!isCustomStockItem(itemId)) return false
        // Takes the group from the id's text before "_custom_", as addCustomStockItem built it.
        val groupId = itemId.substringBefore("_custom_")
        val map = readCustomStockMap().toMutableMap()
        val list = map[groupId].orEmpty().filterNot { it.id == itemId }
        // Returns false when no stored item has this id, so the store isn't rewritten.
        if (list.size == map[groupId].orEmpty().size) return false
        map[groupId] = list
        persistCustomStock(map)
        // Drops the deleted item's tick as well, so the checked count doesn't keep an id that is
        // no longer in any group.
        setStockChecked(itemId, false)
        return true
    }

    fun clearStockChecks() {
        MMKVStore.remove(KEY_STOCK_CHECKED)
    }

    fun clearDoneEvents() {
        MMKVStore.remove(KEY_DONE_EVENTS)
    }

    /** 清空宠主自增物资（保留内置分组） */
    fun clearCustomStock() {
        MMKVStore.remove(KEY_CUSTOM_STOCK)
    }

    /**
     * Clears tasks, checklist ticks, the completion log and custom items, each by removing its
     * key.
     */
    fun clearAllData() {
        clearAllTasks()
        clearStockChecks()
        clearDoneEvents()
        clearCustomStock()
    }

    /**
     * Declared after the methods that use it; within the object the constant can be used from
     * anywhere.
     */
    private const val KEY_CUSTOM_STOCK = "care_custom_stock_json"

    /**
     * Example: at 22:00 today a task due tomorrow at 09:00 gives 1, since both ends are cut to
     * midnight before subtracting.
     */
    fun daysUntilDue(dueAt: Long): Int {
        val today = startOfDay(System.currentTimeMillis())
        val due = startOfDay(dueAt)
        // Both ends are local midnights, so this counts calendar days; rounding keeps a 23- or
        // 25-hour daylight-saving day whole. Negative means overdue and 0 means today.
        return Math.round((due - today).toDouble() / DAY_MILLIS).toInt()
    }

    fun startOfDay(timeMillis: Long): Long {
        // Uses the device's current default time zone, so the same stored time can fall on another
        // day if that zone changes.
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.timeInMillis = timeMillis
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    fun repeatLabel(repeat: CareRepeat): String = when (repeat) {
        CareRepeat.NONE -> "一次"
        CareRepeat.WEEK -> "每周"
        CareRepeat.MONTH -> "每月"
        CareRepeat.QUARTER -> "每季"
    }

    fun dueStatusLabel(dueAt: Long): String {
        val days = daysUntilDue(dueAt)
        return when {
            // A day count of -2 gives "过了 2 天"; the minus sign is dropped from the shown number.
            days < 0 -> "过了 ${-days} 天"
            days == 0 -> "今天"
            else -> "还有 $days 天"
        }
    }

    private fun readTasks(): List<CareTask> {
        val raw = MMKVStore.getString(KEY_TASKS)
        // A blank value means no tasks were saved yet; a value that fails to parse also reads as
        // empty, and the next persist writes over it.
        if (raw.isBlank()) return emptyList()
        val type = object : TypeToken<List<CareTask>>() {}.type
        return runCatching { gson.fromJson<List<CareTask>>(raw, type) }.getOrNull().orEmpty()
    }

    private fun persist(tasks: List<CareTask>) {
        MMKVStore.putString(KEY_TASKS, gson.toJson(tasks))
    }

    private fun readDoneEvents(): List<CareDoneEvent> {
        val raw = MMKVStore.getString(KEY_DONE_EVENTS)
        if (raw.isBlank()) return emptyList()
        val type = object : TypeToken<List<CareDoneEvent>>() {}.type
        return runCatching { gson.fromJson<List<CareDoneEvent>>(raw, type) }.getOrNull().orEmpty()
    }

    private fun appendDoneEvent(event: CareDoneEvent) {
        // Appends to the full history; events are never pruned here, only cleared together by
        // clearDoneEvents.
        val list = readDoneEvents() + event
        MMKVStore.putString(KEY_DONE_EVENTS, gson.toJson(list))
    }

    private fun readCustomStockMap(): Map<String, List<CareStockItem>> {
        val raw = MMKVStore.getString(KEY_CUSTOM_STOCK)
        if (raw.isBlank()) return emptyMap()
        val type = object : TypeToken<Map<String, List<CareStockItem>>>() {}.type
        // A parse failure gives an empty map, which hides all custom items until the next save
        // writes over it.
        return runCatching { gson.fromJson<Map<String, List<CareStockItem>>>(raw, type) }.getOrNull().orEmpty()
    }

    /**
     * Parses the whole map on every call and returns an empty list for a group with no custom
     * items.
     */
    private fun readCustomStockForGroup(groupId: String): List<CareStockItem> =
        readCustomStockMap()[groupId].orEmpty()

    private fun persistCustomStock(map: Map<String, List<CareStockItem>>) {
        MMKVStore.putString(KEY_CUSTOM_STOCK, gson.toJson(map))
    }

    private fun getCheckedStockIds(): Set<String> {
        val raw = MMKVStore.getString(KEY_STOCK_CHECKED)
        if (raw.isBlank()) return emptySet()
        val type = object : TypeToken<List<String>>() {}.type
        val list = runCatching { gson.fromJson<List<String>>(raw, type) }.getOrNull().orEmpty()
        return list.toSet()
    }

    private fun addDays(base: Long, days: Int): Long {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        // Starts from the base's local midnight, so the result is always a midnight; DAY_OF_YEAR
        // addition carries across month and year ends.
        cal.timeInMillis = startOfDay(base)
        cal.add(Calendar.DAY_OF_YEAR, days)
        return cal.timeInMillis
    }

    private fun addMonths(base: Long, months: Int): Long {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        // Also starts from midnight; the month is added by calendar rules, not as a fixed number
        // of days.
        cal.timeInMillis = startOfDay(base)
        cal.add(Calendar.MONTH, months)
        return cal.timeInMillis
    }
}
