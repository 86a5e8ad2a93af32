package com.lornera.petmemo.ui.archive.sub

class ArchiveHandoverFragment : androidx.fragment.app.Fragment()
