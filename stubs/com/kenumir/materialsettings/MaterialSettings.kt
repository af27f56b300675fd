/*
 * Stand-in for the MaterialSettings library (served by no registry here): the activity and items
 * that this app's settings screen builds, with the setters it chains.
 */
package com.kenumir.materialsettings

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.kenumir.materialsettings.items.MaterialSettingsItem
import com.kenumir.materialsettings.storage.StorageInterface

/**
 * Lists the added items one under another.
 */
abstract class MaterialSettings : AppCompatActivity() {

    private lateinit var itemsLayout: LinearLayout
    lateinit var storageInterface: StorageInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        itemsLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(itemsLayout) })
        storageInterface = initStorageInterface()
    }

    fun addItem(item: MaterialSettingsItem) {
        itemsLayout.addView(item.view)
    }

    abstract fun initStorageInterface(): StorageInterface
}
