package com.lornera.petmemo.ui.archive.sub

class ArchiveVaccineFragment : androidx.fragment.app.Fragment()
