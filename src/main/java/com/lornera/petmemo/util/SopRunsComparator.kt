/*
 * Sorts SOP runs by finishedAt in descending order by swapping the compared arguments.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.SopRun

class SopRunsComparator : Comparator<SopRun> {
    override fun compare(left: SopRun, right: SopRun): Int {
        return compareValues(right.finishedAt, left.finishedAt)
    }
}
