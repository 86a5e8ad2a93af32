/*
 * Holds one immutable step, with text fields plus an integer expected duration.
 */
package com.lornera.petmemo.data

data class SopStep(val id: String, val title: String, val tip: String, val tool: String, val expectedMinutes: Int)
