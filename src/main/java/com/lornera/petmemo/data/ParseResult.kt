/*
 * Outcome of a vaccine parse: the entries that were read, plus one string for each failure.
 */
package com.lornera.petmemo.data

data class ParseResult(
    val ok: List<ParsedVaccine>,
    val failed: List<String>,
)
