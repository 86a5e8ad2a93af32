/*
 * Sorts vaccine records by ascending date; under a stable sort, records with equal dates keep
 * their input order.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.VaccineRecord

class VaccinesComparator : Comparator<VaccineRecord> {
    override fun compare(left: VaccineRecord, right: VaccineRecord): Int {
        return compareValues(left.date, right.date)
    }
}
