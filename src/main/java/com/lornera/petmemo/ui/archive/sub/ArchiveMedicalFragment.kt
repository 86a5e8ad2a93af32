package com.lornera.petmemo.ui.archive.sub

class ArchiveMedicalFragment : androidx.fragment.app.Fragment()
