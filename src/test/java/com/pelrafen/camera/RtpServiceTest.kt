/*
 * Tests RtpService through its companion controls and a bus listener. The checks cover which
 * streamer class the URL and the server setting choose, and the notification titles for streaming,
 * failure, auth error, disconnect and the Stop action. They also cover when a boot broadcast
 * starts the service and the stream. Connection results arrive from another thread, so the tests
 * poll with waitUntil.
 */
package com.pelrafen.camera

import android.content.Intent
import com.pedro.rtplibrary.rtmp.RtmpCamera2
import com.pedro.rtplibrary.rtsp.RtspCamera2
import com.pedro.rtspserver.RtspServerCamera2
import com.pelrafen.camera.misc.ConnectCheckerRtp
import com.pelrafen.camera.rx.events.RxEventStreamBitrate
import com.pelrafen.camera.rx.events.RxEventStreamStarted
import com.pelrafen.camera.rx.events.RxEventStreamStopped
import com.pelrafen.camera.rx.rxBus.RxEvent
import com.pelrafen.camera.rx.rxBus.RxEventReceiver
import com.pelrafen.camera.ui.App
import com.pelrafen.camera.ui.RtpService
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RtpServiceTest : AppTest() {

    @Test
    fun streamsToTheRtmpUrlAndReportsConnectionAndBitrate() {
        val events = busEvents()
        val service = startRtpService()
        assertTrue(service.camera is RtmpCamera2)

        RtpService.startStream()

        waitUntil { service.notificationTitle == "Streaming: 1 MBit/s" && events.size == 2 }
        assertTrue(RtpService.isStreamingStarted)
        // The bitrate comes from the connection thread and may reach the bus before the start.
        assertTrue(events.any { it is RxEventStreamStarted })
        // The reported bitrate is the default setting, 1048576 bits/s, which the title shows as 1
        // MBit/s.
        assertEquals(1024L * 1024, events.filterIsInstance<RxEventStreamBitrate>().single().value)
    }

    @Test
    fun otherUrlsUseTheRtspClientAndTheServerSettingTheRtspServer() {
        App.prefs.rtmpStreamerUrl = "rtsp://127.0.0.1:${server.localPort}/live"
        val service = startRtpService()
        assertTrue(service.camera is RtspCamera2)

        App.prefs.rtspServerMode = true
        App.prefs.rtspServerPort = closedPort()
        // With the flag set, the switch is expected to leave the new server streamer streaming on
        // the free port.
        RtpService.isStreamingStarted = true
        RtpService.switchStreamingMode()

        assertTrue(service.camera is RtspServerCamera2)
        // The server counts as up once a TCP connect to the saved port succeeds; runCatching turns
        // a refused connect into another try.
        waitUntil { service.camera.isStreaming && runCatching { Socket("127.0.0.1", App.prefs.rtspServerPort).close() }.isSuccess }
        waitUntil { service.notificationTitle == "Streaming: 1 MBit/s" }
    }

    /**
     * Collects every bus event, in the order received, for the rest of the test.
     */
    private fun busEvents() = mutableListOf<RxEvent>().also { events ->
        App.rxBus.register(object : RxEventReceiver() {
            override fun onRxEventReceived(rxEvent: RxEvent) {
                events += rxEvent
            }
        })
    }

    @Test
    fun failedConnectionOrPreparationStopsTheStream() {
        val events = busEvents()
        // Nothing listens on this port, so the RTMP connect fails.
        App.prefs.rtmpStreamerUrl = "rtmp://127.0.0.1:${closedPort()}/live"
        val service = startRtpService()

        RtpService.startStream()

        // The failure comes from the connection thread and may reach the bus before the start.
        waitUntil { service.notificationTitle == "Stream connection failed" && events.any { it is RxEventStreamStopped } }
        assertFalse(RtpService.isStreamingStarted)

        // The camera has not turned to the front, so it lacks the saved front size.
        App.prefs.isFrontCamera = true
        App.prefs.resolution_front_index = 2
        // This failure happens inside startStream, so the checks follow without waiting.
        RtpService.startStream()
        assertFalse(RtpService.isStreamingStarted)
        assertEquals("Stream stopped", service.notificationTitle)
    }

    @Test
    fun authErrorAndDisconnectFromEitherProtocolReachTheService() {
        val service = startRtpService()
        // The private checker is read by reflection so its Rtsp and Rtmp callbacks can be called
        // directly.
        val checker = RtpService::class.java.getDeclaredField("connectCheckerRtp")
            .apply { isAccessible = true }.get(service) as ConnectCheckerRtp

        // An RTSP auth error and an RTMP disconnect reach the same handlers through the
        // interface's default methods.
        checker.onAuthErrorRtsp()
        assertEquals("Auth error", service.notificationTitle)

        RtpService.isStreamingStarted = true
        checker.onDisconnectRtmp()
        assertEquals("Stream stopped", service.notificationTitle)
        assertFalse(RtpService.isStreamingStarted)
    }

    @Test
    fun notificationStopActionStopsTheStreamAndDestroyThePreview() {
        val service = startRtpService()
        RtpService.startStream()
        waitUntil { service.notificationTitle == "Streaming: 1 MBit/s" }

        val stop = shadowOf(service).lastForegroundNotification!!.actions.single { it.title == "Stop" }
        // The Stop action's PendingIntent wraps an intent for this service; its saved intent is
        // delivered by hand as start id 2.
        service.onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)

        assertFalse(RtpService.isStreamingStarted)
        assertFalse(service.camera.isStreaming)
        assertEquals("Stream stopped", service.notificationTitle)

        // A preview is started so that onDestroy has one to stop.
        RtpService.startPreview()
        service.onDestroy()
        assertFalse(service.camera.isOnPreview)
    }

    @Test
    fun bootStartsServiceAndStreamWhenAutostartIsOn() {
        App.prefs.autostart = true
        val service = startRtpService()

        // With autostart on, the boot broadcast shows the toast, starts the service and streams to
        // the loopback socket.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        waitUntil { service.notificationTitle == "Streaming: 1 MBit/s" }
        assertEquals("Pelrafen Camera start streaming", ShadowToast.getTextOfLatestToast())
        assertEquals(RtpService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun bootDoesNothingWithAutostartOffAndNoStreamWithoutService() {
        // With autostart off, the boot broadcast shows no toast and starts nothing.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        // With autostart on but no service running, the service is started and no stream begins.
        App.prefs.autostart = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(RtpService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(RtpService.isStreamingStarted)
    }
}
