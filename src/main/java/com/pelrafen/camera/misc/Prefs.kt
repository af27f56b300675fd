/*
 * Keeps the app's settings in SharedPreferences through property delegates, with one property per
 * setting. The settings are grouped into camera, RTMP and RTSP sections. initDefaults walks the
 * class's member properties by reflection. It writes the value of each property whose name is not
 * yet a key, so that later reads find the key present.
 */
package com.pelrafen.camera.misc

import android.content.SharedPreferences
import com.pelrafen.cammeta.utils.BooleanPreference
import com.pelrafen.cammeta.utils.FloatPreference
import com.pelrafen.cammeta.utils.IntPreference
import com.pelrafen.cammeta.utils.PreferenceHolder
import com.pelrafen.cammeta.utils.StringPreference
import kotlin.reflect.full.memberProperties
import timber.log.Timber

class Prefs(override val preferences: SharedPreferences): PreferenceHolder {
	var autostart by BooleanPreference(false)

	// camera
	var deviceId by StringPreference("")
	var apiUrl by StringPreference("http://192.168.0.100:8702/api/v1/")
	var token by StringPreference("TOKEN")

	// rtmp
	var fps by IntPreference(30)
	var bitrateBps by IntPreference(1024*1024)
	var rtmpStreamerUrl by StringPreference("rtmp://192.168.0.100:1935/TOKEN/1961")

	// rtsp
	var rtspServerPort by IntPreference(1935)

	var resolution_back_index by IntPreference(0)
	var resolution_front_index by IntPreference(0)
	var rtspServerMode by BooleanPreference(false)
	var isFrontCamera by BooleanPreference(false)
	var zoom by FloatPreference(1f)

	// stores the current value of every property whose key is not yet present in the preferences
	fun initDefaults() {
		// The stored key is the Kotlin property name, so renaming a property stores its value
		// under a new key.
		Prefs::class.memberProperties.forEach { prop ->
			val key = prop.name
			val value = prop.get(this)
			if (!preferences.contains(key)) {
				Timber.d("init default value: $key = $value")
				// Each missing key gets its own edit and a synchronous commit, so many missing
				// keys mean many writes.
				preferences.edit().apply {
					// Values of any other type, such as the preferences property itself, match no
					// branch, and an empty edit is committed.
					when (value) {
						is Int -> putInt(key, value)
						is Long -> putLong(key, value)
						is Float -> putFloat(key, value)
						is String -> putString(key, value)
						is Boolean -> putBoolean(key, value)
					}
				}.commit()
			}
		}
	}
}
