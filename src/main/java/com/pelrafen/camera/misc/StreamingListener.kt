/*
 * Open no-op implementation of the RTMP connection callbacks; subclasses override only the events
 * they care about, and the rest do nothing.
 */
package com.pelrafen.camera.misc

import net.ossrs.rtmp.ConnectCheckerRtmp

open class StreamingListener : ConnectCheckerRtmp {

    override fun onAuthErrorRtmp() {}

    override fun onAuthSuccessRtmp() {}

    override fun onConnectionFailedRtmp(
        reason: String
    ) {
    }

    override fun onConnectionSuccessRtmp() {}

    override fun onDisconnectRtmp() {}

    override fun onNewBitrateRtmp(
        bitrate: Long
    ) {
    }
}
