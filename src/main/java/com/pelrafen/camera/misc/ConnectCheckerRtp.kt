/*
 * Lets one object receive connection events from both the RTMP and the RTSP library. Each Rtmp and
 * Rtsp callback gets a default body that calls the Rtp method of the same kind, so an implementer
 * writes the six Rtp methods. Its handlers then cannot tell which protocol raised the event, and
 * arguments such as the failure reason and bitrate pass through unchanged.
 */
package com.pelrafen.camera.misc

import com.pedro.rtsp.utils.ConnectCheckerRtsp
import net.ossrs.rtmp.ConnectCheckerRtmp

/**
 * One checker for every streamer: the RTMP and RTSP callbacks forward to the *Rtp ones.
 */
interface ConnectCheckerRtp : ConnectCheckerRtmp, ConnectCheckerRtsp {

    fun onConnectionSuccessRtp()

    fun onConnectionFailedRtp(reason: String)

    fun onNewBitrateRtp(bitrate: Long)

    fun onDisconnectRtp()

    fun onAuthErrorRtp()

    fun onAuthSuccessRtp()

    override fun onConnectionSuccessRtmp() = onConnectionSuccessRtp()

    override fun onConnectionFailedRtmp(reason: String) = onConnectionFailedRtp(reason)

    override fun onNewBitrateRtmp(bitrate: Long) = onNewBitrateRtp(bitrate)

    override fun onDisconnectRtmp() = onDisconnectRtp()

    override fun onAuthErrorRtmp() = onAuthErrorRtp()

    override fun onAuthSuccessRtmp() = onAuthSuccessRtp()

    override fun onConnectionSuccessRtsp() = onConnectionSuccessRtp()

    override fun onConnectionFailedRtsp(reason: String) = onConnectionFailedRtp(reason)

    override fun onNewBitrateRtsp(bitrate: Long) = onNewBitrateRtp(bitrate)

    override fun onDisconnectRtsp() = onDisconnectRtp()

    override fun onAuthErrorRtsp() = onAuthErrorRtp()

    override fun onAuthSuccessRtsp() = onAuthSuccessRtp()
}
