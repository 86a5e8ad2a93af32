/*
 * Holds a named, categorized sequence of SopStep entries plus a builtin flag.
 */
package com.lornera.petmemo.data

data class CareSop(
    val id: String,
    val name: String,
    val category: String,
    val steps: List<SopStep>,
    val builtin: Boolean,
)
