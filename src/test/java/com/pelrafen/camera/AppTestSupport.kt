/*
 * Shared setup for the Robolectric tests. Before each test a loopback server socket is opened and
 * the app's preferences are aimed at it; afterwards any RtpService the test started is destroyed
 * and the socket closed. Helpers start the service, read its private camera by reflection and its
 * notification title, wait on the main looper for results from other threads, and find views by
 * text.
 */
package com.pelrafen.camera

import android.app.Notification
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pedro.rtplibrary.base.Camera2Base
import com.pelrafen.camera.ui.App
import com.pelrafen.camera.ui.RtpService
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Points the app at this machine before each test and stops what a test started.
 */
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    /** Accepts TCP connections on loopback, as a streaming server would. */
    lateinit var server: ServerSocket
    private var service: ServiceController<RtpService>? = null

    @Before
    fun pointAtThisMachine() {
        // Port 0 lets the system pick a free port, and the RTMP URL is built from it so each
        // test's stream connects here.
        server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        App.prefs.rtmpStreamerUrl = "rtmp://127.0.0.1:${server.localPort}/live/1"
        App.prefs.apiUrl = "http://127.0.0.1/"
        // The flag is held on the class, not an instance, so without this reset one test's state
        // would carry into the next.
        RtpService.isStreamingStarted = false
    }

    @After
    fun stopAll() {
        service?.destroy()
        server.close()
    }

    fun startRtpService(): RtpService = Robolectric.buildService(RtpService::class.java).create().startCommand(0, 1)
        .also { service = it }.get()

    val RtpService.camera get() = RtpService::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(this) as Camera2Base

    val RtpService.notificationTitle get() =
        shadowOf(this).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /**
     * Binds a free port and closes it at once, giving a port with nothing listening.
     */
    fun closedPort() = ServerSocket(0).use { it.localPort }
}

/** Runs the main looper until the condition holds, for results that come from other threads. */
fun waitUntil(condition: () -> Boolean) {
    // Five-second limit; the looper is idled before each check so posted main-thread work runs,
    // and the failing assert ends the wait.
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/**
 * Depth-first search returning the first TextView whose text equals the string exactly, or null.
 */
fun View.findText(text: String): TextView? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
    else -> null
}
