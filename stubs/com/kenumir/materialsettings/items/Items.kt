/*
 * Stand-in for the MaterialSettings library (served by no registry here): the activity and items
 * that this app's settings screen builds, with the setters it chains.
 */
package com.kenumir.materialsettings.items

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

abstract class MaterialSettingsItem {
    abstract val view: View
}

class HeaderItem(context: Context) : MaterialSettingsItem() {
    override val view = TextView(context).apply {
        setTypeface(typeface, Typeface.BOLD)
        setPadding(32, 32, 32, 8)
    }

    fun setTitle(title: String): HeaderItem {
        view.text = title
        return this
    }
}

class DividerItem(context: Context) : MaterialSettingsItem() {
    override val view = View(context).apply {
        setBackgroundColor(Color.LTGRAY)
        minimumHeight = 2
    }
}

/**
 * A title and a subtitle; a tap calls the onclick with the item.
 */
open class TextItem(context: Context, val name: String) : MaterialSettingsItem() {
    private val titleView = TextView(context)
    private val subtitleView = TextView(context)
    private var onclick: ((TextItem) -> Unit)? = null

    override val view = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 16)
        addView(titleView)
        addView(subtitleView)
        setOnClickListener { onClick() }
    }

    open fun setTitle(title: String): TextItem {
        titleView.text = title
        return this
    }

    open fun setSubtitle(subtitle: String): TextItem {
        updateSubTitle(subtitle)
        return this
    }

    fun setOnclick(onclick: (TextItem) -> Unit): TextItem {
        this.onclick = onclick
        return this
    }

    fun updateSubTitle(subtitle: String) {
        subtitleView.text = subtitle
    }

    protected open fun onClick() {
        onclick?.invoke(this)
    }
}

/**
 * A text item with a switch; a tap toggles it, and each change calls the listener with the new state.
 */
class SwitcherItem(context: Context, name: String) : TextItem(context, name) {
    private val switch = Switch(context)
    private var onCheckedChange: ((SwitcherItem, Boolean) -> Unit)? = null

    init {
        view.addView(switch)
        switch.setOnCheckedChangeListener { _, checked -> onCheckedChange?.invoke(this, checked) }
    }

    override fun setTitle(title: String): SwitcherItem {
        super.setTitle(title)
        return this
    }

    override fun setSubtitle(subtitle: String): SwitcherItem {
        super.setSubtitle(subtitle)
        return this
    }

    fun setDefaultValue(value: Boolean): SwitcherItem {
        switch.isChecked = value
        return this
    }

    fun setOnCheckedChangeListener(listener: (SwitcherItem, Boolean) -> Unit): SwitcherItem {
        onCheckedChange = listener
        return this
    }

    override fun onClick() {
        switch.toggle()
    }
}
