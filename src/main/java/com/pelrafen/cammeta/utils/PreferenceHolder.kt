/*
 * Backs Kotlin delegated properties with SharedPreferences. A PreferenceHolder declares properties
 * by IntPreference(...) and the like, and each get or set uses a key equal to the property's name,
 * falling back to the default when the key is absent. Nothing is cached, so a change made
 * elsewhere is seen on the next read.
 */
package com.pelrafen.cammeta.utils

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface PreferenceHolder {
	val preferences: SharedPreferences
}

/**
 * A property stored in the holder's preferences under the property's name.
 */
abstract class Preference<T>(
	private val defaultValue: T,
	private val read: SharedPreferences.(String, T) -> T,
	private val write: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor
) : ReadWriteProperty<PreferenceHolder, T> {

	override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T =
		thisRef.preferences.read(property.name, defaultValue)

	/**
	 * apply() updates the in-memory values at once and writes to disk later, so a get right after
	 * a set returns the new value.
	 */
	override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T) =
		thisRef.preferences.edit().write(property.name, value).apply()
}

class BooleanPreference(defaultValue: Boolean) :
	Preference<Boolean>(defaultValue, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)

class IntPreference(defaultValue: Int) :
	Preference<Int>(defaultValue, SharedPreferences::getInt, SharedPreferences.Editor::putInt)

class FloatPreference(defaultValue: Float) :
	Preference<Float>(defaultValue, SharedPreferences::getFloat, SharedPreferences.Editor::putFloat)

/**
 * getString may give null, which falls back to the default, so this property never yields null.
 */
class StringPreference(defaultValue: String) :
	Preference<String>(defaultValue, { key, default -> getString(key, default) ?: default }, SharedPreferences.Editor::putString)
