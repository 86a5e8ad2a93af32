/*
 * Sorts handovers by createdAt in descending order, because the arguments are compared in swapped
 * order.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.Handover

class HandoversComparator : Comparator<Handover> {
    override fun compare(left: Handover, right: Handover): Int {
        return compareValues(right.createdAt, left.createdAt)
    }
}
