/*
 * Holds the network timeout values and keeps only sizes with a height from 240 to 2000 inclusive.
 */
package com.pelrafen.camera.misc

import android.util.Size

object C {
	object Timeout {
		val connect = 5
		val read = 5
		val write = 5
	}

	fun filterAcceptableResolutions(list: List<Size>): List<Size> =
		list
			.filter { it.height <= 2000 }
			.filter { it.height >= 240 }

}
