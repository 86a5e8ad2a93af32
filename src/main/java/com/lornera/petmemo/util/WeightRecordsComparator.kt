/*
 * Sorts weight records by ascending date; under a stable sort, records with equal dates keep their
 * input order.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.WeightRecord

class WeightRecordsComparator : Comparator<WeightRecord> {
    override fun compare(left: WeightRecord, right: WeightRecord): Int {
        return compareValues(left.date, right.date)
    }
}
