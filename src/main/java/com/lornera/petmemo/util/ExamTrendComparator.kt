/*
 * Orders Long–Float pairs ascending by their Long first value. The Float never affects the order.
 */
package com.lornera.petmemo.util

class ExamTrendComparator : Comparator<Pair<Long, Float>> {
    override fun compare(left: Pair<Long, Float>, right: Pair<Long, Float>): Int {
        return compareValues(left.first, right.first)
    }
}
