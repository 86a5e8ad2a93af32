package com.lornera.petmemo.ui.webview

class WebViewActivity : androidx.appcompat.app.AppCompatActivity() {
 companion object { fun start(a: android.app.Activity, url: String, title: String) {} }
}
