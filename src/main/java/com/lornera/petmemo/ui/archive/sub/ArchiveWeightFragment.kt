package com.lornera.petmemo.ui.archive.sub

class ArchiveWeightFragment : androidx.fragment.app.Fragment()
