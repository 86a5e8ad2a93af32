package com.lornera.petmemo.ui.main

class MainActivity : androidx.appcompat.app.AppCompatActivity()
