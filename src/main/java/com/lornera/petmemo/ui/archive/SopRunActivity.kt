package com.lornera.petmemo.ui.archive

class SopRunActivity : androidx.appcompat.app.AppCompatActivity()
