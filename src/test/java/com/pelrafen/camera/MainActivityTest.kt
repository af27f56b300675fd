/*
 * Drives MainActivity against a real RtpService under Robolectric. The tests cover the info
 * panel's defaults, the permission answer that starts or withholds the camera preview, the record
 * button and the bitrate text fed by the bus, switching cameras, pinch zoom, the no-connection
 * banner and the ways into settings. Streaming results come from the connection thread, so tests
 * wait on the service's notification title before checking.
 */
package com.pelrafen.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.pelrafen.camera.rx.events.RxEventStreamBitrate
import com.pelrafen.camera.ui.App
import com.pelrafen.camera.ui.MainActivity
import com.pelrafen.camera.ui.RtpService
import com.pelrafen.camera.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    /**
     * setup() takes the activity through create, start and resume and makes it visible.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Drawables are compared by constantState, because getDrawable returns a new object each call
     * that shares the resource's state.
     */
    private fun MainActivity.recordButtonShows(drawable: Int) =
        findViewById<View>(R.id.btnStarter).background.constantState == getDrawable(drawable)!!.constantState

    @Test
    fun startShowsThePanelStartsTheServiceAndThePreviewOncePermissionsAreAnswered() {
        val service = startRtpService()
        val activity = launch()

        // Launching the activity starts the service itself, even though the test already created
        // one.
        assertEquals(RtpService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Panel text for the default preferences and the loopback RTMP URL: mode, resolution, fps,
        // bitrate and zoom.
        assertEquals(listOf("RTMP streamer", "1080p", "30", "1 MBit/s", "x1.0"),
            listOf(R.id.tvMode, R.id.tvResolution, R.id.tvFps, R.id.tvBitrate, R.id.tvZoom).map { activity.text(it) })
        assertTrue(activity.recordButtonShows(R.drawable.button_rec))

        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
        // No preview runs before the permissions are answered; after the grant it starts off the
        // main thread, hence waitUntil.
        assertFalse(service.camera.isOnPreview)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        waitUntil { service.camera.isOnPreview }
    }

    @Test
    fun deniedPermissionsShowTheMessageAndNoPreview() {
        val service = startRtpService()
        val activity = launch()

        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // The message is matched exactly, spelling included.
        waitUntil { activity.window.decorView.findText("need premissions") != null }
        assertFalse(service.camera.isOnPreview)
    }

    @Test
    fun recordButtonStartsAndStopsTheStreamAndFollowsTheBus() {
        val service = startRtpService()
        val activity = launch()
        val button = activity.findViewById<View>(R.id.btnStarter)

        button.performClick()
        assertTrue(activity.recordButtonShows(R.drawable.button_stop))
        waitUntil { service.notificationTitle == "Streaming: 1 MBit/s" }
        // A bus event of 524288 bits/s alone must change the panel, shown as 512 kBit/s.
        App.rxBus.post(RxEventStreamBitrate(512 * 1024))
        waitUntil { activity.text(R.id.tvBitrate) == "512 kBit/s" }

        button.performClick()
        assertTrue(activity.recordButtonShows(R.drawable.button_rec))
        assertFalse(service.camera.isStreaming)
        // After the second click the title is already set, with no wait.
        assertEquals("Stream stopped", service.notificationTitle)
    }

    @Test
    fun switchCameraSavesTheFacingAndRestartsARunningStream() {
        val service = startRtpService()
        val activity = launch()
        activity.findViewById<View>(R.id.btnStarter).performClick()
        waitUntil { service.notificationTitle == "Streaming: 1 MBit/s" }

        activity.findViewById<View>(R.id.btnSwitchCamera).performClick()

        // Switching while streaming shows this toast, saves the front facing, turns the service
        // camera, shows the front resolution and keeps the stream running.
        assertEquals("Restarting the stream", ShadowToast.getTextOfLatestToast())
        assertTrue(App.prefs.isFrontCamera)
        assertTrue(service.camera.isFrontCamera)
        assertEquals("720p", activity.text(R.id.tvResolution))
        assertTrue(service.camera.isStreaming)
        assertTrue(RtpService.isStreamingStarted)
    }

    @Test
    fun pinchScalesTheZoomNeverBelowOneAndSavesItAtTheEnd() {
        startRtpService()
        val activity = launch()

        // Scaling starts at span 300 and ends at 600, so the zoom becomes 600/300 = 2.0 and is
        // saved when the fingers lift.
        pinch(activity, 200f, 300f, 600f)
        assertEquals("x2.0", activity.text(R.id.tvZoom))
        assertEquals(2f, App.prefs.zoom)

        // From 2.0, 2 × 300/700 ≈ 0.86 is held at the floor of 1.0.
        pinch(activity, 800f, 700f, 300f)
        assertEquals("x1.0", activity.text(R.id.tvZoom))
        assertEquals(1f, App.prefs.zoom)
    }

    /** Two fingers: down at the first span, scaling begins at the second, scaled to the last, lifted. */
    private fun pinch(activity: Activity, vararg spans: Float) {
        // Each event is 20 ms after the previous one, so the gesture detector sees time moving
        // forward.
        var time = SystemClock.uptimeMillis()
        fun send(action: Int, span: Float, fingers: Int) {
            time += 20
            val properties = Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            // The fingers sit at x = 500 ∓ span/2 on one row, so their distance equals the span:
            // for 300 they are at 350 and 650.
            val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = 500f + (it - 0.5f) * span; y = 500f } }
            activity.onTouchEvent(MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // Pointer index 1 placed in the action's index bits marks the second finger as the one
        // going down or up.
        val secondFinger = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, spans[0], 1)
        send(MotionEvent.ACTION_POINTER_DOWN or secondFinger, spans[0], 2)
        spans.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it, 2) }
        send(MotionEvent.ACTION_POINTER_UP or secondFinger, spans.last(), 2)
    }

    @Test
    fun noConnectionBannerShowsUnlessTheNetworkIsConnectedWhileStarted() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val connected = controller.get()
        // With Robolectric's default connected network the banner hides; starting registers a
        // network callback and stop() removes it.
        waitUntil { connected.findViewById<View>(R.id.layNoConnection).visibility == View.GONE }
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertFalse(shadowOf(connectivity).networkCallbacks.isEmpty())
        controller.stop()
        waitUntil { shadowOf(connectivity).networkCallbacks.isEmpty() }

        // A network that is only connecting counts as no connection, so a newly launched activity
        // shows the banner.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING))
        val connecting = launch()
        waitUntil { connecting.findViewById<View>(R.id.layNoConnection).visibility == View.VISIBLE }
    }

    @Test
    fun settingsOpenFromTheButtonAndFromThePanel() {
        val activity = launch()
        // Both the preferences button and the info panel must open SettingsActivity.
        for (id in listOf(R.id.btnPreferences, R.id.layInfoPanel)) {
            activity.findViewById<View>(id).performClick()
            assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
