package com.pelrafen.camera.ui

import android.app.Application
import android.preference.PreferenceManager
import com.mikepenz.iconics.Iconics
import com.pelrafen.camera.misc.Prefs
import com.pelrafen.camera.rx.rxBus.RxBus

class App : Application() {

    companion object {
        lateinit var prefs: Prefs
        lateinit var rxBus: RxBus
    }

    override fun onCreate() {
        super.onCreate()
        // iconics-core starts itself from a library manifest entry, which is not merged here
        Iconics.init(this)
        prefs = Prefs(PreferenceManager.getDefaultSharedPreferences(this))
        prefs.initDefaults()
        rxBus = RxBus()
    }
}
