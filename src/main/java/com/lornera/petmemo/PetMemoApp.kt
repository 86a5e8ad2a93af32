package com.lornera.petmemo

import android.app.Application
import com.lornera.petmemo.net.http.NetworkManager
import com.lornera.petmemo.util.MMKVStore

class PetMemoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Every store reads MMKVStore, so it is ready before any screen opens.
        MMKVStore.init(this)
        NetworkManager.init(this)
    }
}
