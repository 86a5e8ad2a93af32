/*
 * Immutable weekly summary whose byType map pairs String keys with Float values alongside
 * completionRate.
 */
package com.lornera.petmemo.data

data class WeeklyReport(val id: String, val weekStart: Long, val weekEnd: Long, val completionRate: Float, val byType: Map<String, Float>, val overdueCount: Int, val highlight: String, val generatedAt: Long)
