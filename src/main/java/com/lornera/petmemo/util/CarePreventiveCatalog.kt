/*
 * Builds a list of preventive-care preview items from a species string and an age-band string.
 * preview picks one of four hard-coded lists using substring tests, and item only wraps its
 * arguments into a PreviewItem. No state is kept, so every call builds fresh lists.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.CareRepeat

/** 按物种/年龄生成「体内驱虫」「体外驱虫」等预览条目 */
object CarePreventiveCatalog {

    /**
     * offsetDays is a plain day count, ranging from 3 to 365 across the lists, and templateId is
     * distinct within each list.
     */
    data class PreviewItem(
        val templateId: String,
        val title: String,
        val repeat: CareRepeat,
        val offsetDays: Int,
        val note: String,
    )

    /**
     * Only 猫 selects the cat lists, so an empty or unknown species gets dog items. Branches are
     * tested in order, so a band containing both 幼 and 老 counts as young. For example, species "猫"
     * with band "老年" returns catAdult.
     */
    fun preview(species: String, ageBand: String): List<PreviewItem> {
        val cat = species.contains("猫")
        val young = ageBand.contains("幼")
        val senior = ageBand.contains("老")
        return when {
            cat && young -> catYoung()
            cat && senior -> catAdult()
            cat -> catAdult()
            young -> dogYoung()
            senior -> dogAdult()
            else -> dogAdult()
        }
    }

    private fun catYoung() = listOf(
        item("cat_v1", "第二针疫苗复诊", CareRepeat.NONE, 21, "按医院上次说的日子"),
        item("cat_d1", "体内驱虫", CareRepeat.MONTH, 30, "幼猫遵医嘱"),
        item("cat_d2", "体外驱虫", CareRepeat.MONTH, 30, "滴剂别洗澡当天"),
        item("cat_n1", "熟悉剪指甲", CareRepeat.WEEK, 7, "一点点来"),
        item("cat_b1", "疫苗本核对", CareRepeat.NONE, 14, "拍一页留底"),
    )

    private fun catAdult() = listOf(
        item("cat_v2", "年度体检", CareRepeat.NONE, 120, "要提前预约"),
        item("cat_d3", "驱虫（内）", CareRepeat.MONTH, 30, "体重变了重新问兽医"),
        item("cat_d4", "驱虫（外）", CareRepeat.MONTH, 30, "雨季勤一点"),
        item("cat_t1", "驱虫日期便签", CareRepeat.QUARTER, 90, "贴在药盒上"),
        item("cat_teeth", "牙结石复诊", CareRepeat.NONE, 180, "口臭再加急"),
    )

    private fun dogYoung() = listOf(
        item("dog_v1", "疫苗第三针", CareRepeat.NONE, 21, "打完观察半小时"),
        item("dog_d1", "体内驱虫", CareRepeat.MONTH, 30, "按体重选产品"),
        item("dog_d2", "体外驱虫", CareRepeat.MONTH, 30, "洗澡前后隔天"),
        item("dog_soc", "社会化短遛", CareRepeat.WEEK, 3, "每次别太久"),
        item("dog_chip", "芯片/狂犬证", CareRepeat.NONE, 45, "当地要求为准"),
    )

    private fun dogAdult() = listOf(
        item("dog_v2", "年度抗体检测", CareRepeat.NONE, 365, "可先电话问诊所"),
        item("dog_d3", "驱虫套餐", CareRepeat.MONTH, 30, "内外分开记"),
        item("dog_heart", "心丝虫预防", CareRepeat.MONTH, 30, "地区风险问兽医"),
        item("dog_dental", "洗牙咨询", CareRepeat.NONE, 200, "牙菌斑重再去"),
        item("dog_weight", "称体重", CareRepeat.MONTH, 14, "换季常称"),
    )

    private fun item(id: String, title: String, repeat: CareRepeat, offset: Int, note: String) =
        PreviewItem(id, title, repeat, offset, note)
}
