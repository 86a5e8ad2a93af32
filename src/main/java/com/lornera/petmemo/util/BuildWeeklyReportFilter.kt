/*
 * Predicate that keeps only weekly reports whose weekStart exactly equals the given start value.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.WeeklyReport

class BuildWeeklyReportFilter(private val weekStart: Long) : (WeeklyReport) -> Boolean {
    override fun invoke(report: WeeklyReport): Boolean {
        return report.weekStart == weekStart
    }
}
