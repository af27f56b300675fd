/*
 * Turns video sizes and byte or bit counts into short display labels.
 */
package com.pelrafen.camera.misc

import java.text.DecimalFormat

object StringUtils {

    fun getResolutionName(
        w: Int,
        h: Int
    ): String {
        // Any area above seven million pixels counts as 4K whatever the height, e.g. 3840x2160 =
        // 8,294,400; otherwise only the listed heights get names, so 1920x1081 gives "1920x1081".
        if (w * h > 7000000) {
            return "4K"
        } else if (h == 1080) {
            return "1080p"
        } else if (h == 720) {
            return "720p"
        } else if (h == 480) {
            return "480p"
        } else if (h == 240) {
            return "240p"
        }
        return w.toString() + "x" + h
    }

    fun formatBitrate(bitrateBps: Number): String {
        // Reuses the byte formatter and appends "it/s", so 2,500,000 gives "2.4 MB" + "it/s" =
        // "2.4 MBit/s".
        return StringUtils.readableFileSize(bitrateBps.toLong()) + "it/s"
    }

    fun readableFileSize(size: Long): String {
        // Zero and negative sizes return a bare "0", since log10 would give no usable group count.
        if (size <= 0) return "0"
        val units =
            arrayOf(
                "B",
                "kB",
                "MB",
                "GB",
                "TB"
            )
        // Number of 1024-steps, used as the unit index
        val digitGroups =
            (Math.log10(size.toDouble()) / Math.log10(
                1024.0
            )).toInt()
        // Example: 1536 gives digitGroups 1, then 1536 / 1024 = 1.5, printed as "1.5 kB".
        return DecimalFormat(
            "#,##0.#"
        ).format(
            size / Math.pow(
                1024.0,
                digitGroups.toDouble()
            )
        ) + " " + units[digitGroups]
    }

}
