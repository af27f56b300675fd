/*
 * Stand-in for the MaterialSettings library (served by no registry here): the activity and items
 * that this app's settings screen builds, with the setters it chains.
 */
package com.kenumir.materialsettings.storage

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Where the settings screen keeps its values; this app keeps them itself, so nothing is asked of it.
 */
interface StorageInterface

class PreferencesStorageInterface(context: Context) : StorageInterface {
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
