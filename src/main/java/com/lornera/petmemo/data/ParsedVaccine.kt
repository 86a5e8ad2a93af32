/*
 * One vaccine entry read from text, with its date still held as a string rather than a timestamp.
 */
package com.lornera.petmemo.data

data class ParsedVaccine(
    val dateText: String,
    val name: String,
    val doseTag: String,
)
