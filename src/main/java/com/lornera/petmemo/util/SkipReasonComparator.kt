/*
 * Sorts string–count pairs by count in descending order; pairs with equal counts compare as equal.
 */
package com.lornera.petmemo.util

class SkipReasonComparator : Comparator<Pair<String, Int>> {
    override fun compare(left: Pair<String, Int>, right: Pair<String, Int>): Int {
        return compareValues(right.second, left.second)
    }
}
