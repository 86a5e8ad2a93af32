/*
 * Formats one vaccine record as a tab-separated line: the formatted date, the vaccine name, the
 * dose index wrapped as 第N针, and the hospital.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.VaccineRecord
import java.text.SimpleDateFormat

class ExportVaccineBookLine(private val fmt: SimpleDateFormat) : (VaccineRecord) -> CharSequence {
    override fun invoke(r: VaccineRecord): CharSequence {
        return "${fmt.format(r.date)}	${r.vaccineName}	第${r.doseIndex}针	${r.hospital}"
    }
}
