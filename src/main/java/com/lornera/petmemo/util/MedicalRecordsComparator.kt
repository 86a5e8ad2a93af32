/*
 * Sorts medical records by date in descending order, because right is compared against left.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.MedicalRecord

class MedicalRecordsComparator : Comparator<MedicalRecord> {
    override fun compare(left: MedicalRecord, right: MedicalRecord): Int {
        return compareValues(right.date, left.date)
    }
}
