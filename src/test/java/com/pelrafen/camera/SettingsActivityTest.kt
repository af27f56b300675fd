/*
 * Drives SettingsActivity's preference rows and their dialogs. Rows are found by title text and
 * tapped through the title's parent view, whose second child holds the subtitle. Each
 * MaterialDialog is answered by typing text or picking an index, then pressing the positive
 * button. Each test checks the saved preference, the row's new subtitle and any effect on
 * RtpService.
 */
package com.pelrafen.camera

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.pelrafen.camera.ui.App
import com.pelrafen.camera.ui.RtpService
import com.pelrafen.camera.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : AppTest() {

    private lateinit var activity: SettingsActivity

    private fun open() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE)
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun shown(text: String) = activity.window.decorView.findText(text)

    /**
     * Rows are taken to be a title TextView inside a clickable parent whose second child is the
     * subtitle.
     */
    private fun tap(title: String) = (shown(title)!!.parent as View).performClick()

    private fun subtitleOf(title: String) = ((shown(title)!!.parent as ViewGroup).getChildAt(1) as TextView).text.toString()

    /**
     * Either argument may be given: input fills the dialog's text field, choice sets the selected
     * index, and then the positive button confirms.
     */
    private fun answer(input: String? = null, choice: Int? = null) {
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        input?.let { dialog.inputEditText!!.setText(it) }
        choice?.let { dialog.selectedIndex = it }
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
    }

    @Test
    fun listsTheSectionsAndAboutAndTheUpArrowGoesBack() {
        // 1536 × 1024 bits/s must show as 1.5 MBit/s in the Bitrate row.
        App.prefs.bitrateBps = 1536 * 1024
        open()
        for (text in listOf("Network", "Video", "Other", "About Pelrafen Camera", "Version: 1.1.0 (14)", "1.5 MBit/s")) {
            assertNotNull(text, shown(text))
        }
        // The home item is the up arrow, and handling it finishes the activity.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun serverModeSwitchSavesThePrefAndTheSubtitle() {
        open()
        tap("RTSP server")
        assertTrue(App.prefs.rtspServerMode)
        assertEquals("Viewers connect to this phone's RTSP server", subtitleOf("RTSP server"))
    }

    @Test
    fun pushUrlDialogSavesTheUrlAndRestartsTheService() {
        open()
        val url = "rtmp://127.0.0.1:${closedPort()}/other"
        tap("RTMP push URL")
        answer(input = url)

        assertEquals(url, App.prefs.rtmpStreamerUrl)
        assertEquals(url, subtitleOf("RTMP push URL"))
        // Saving the URL stops RtpService and starts it again.
        assertEquals(RtpService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(RtpService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun portDialogRebuildsTheServerUrlThatATapCopies() {
        open()
        // The Server URL subtitle is filled in later, so the test waits for it.
        waitUntil { subtitleOf("Server URL").startsWith("rtsp://") }
        tap("RTSP server port")
        // An empty entry leaves the port at 1935.
        answer(input = "")
        assertEquals(1935, App.prefs.rtspServerPort)
        tap("RTSP server port")
        answer(input = "8554")

        assertEquals(8554, App.prefs.rtspServerPort)
        assertEquals("8554", subtitleOf("RTSP server port"))
        val serverUrl = subtitleOf("Server URL").removeSuffix(": click to copy")
        // The rebuilt URL carries the new port and an address that is not loopback, once the
        // subtitle's ": click to copy" suffix is stripped.
        assertTrue(serverUrl, Regex("rtsp://[0-9.]*:8554").matches(serverUrl))
        assertFalse(serverUrl.startsWith("rtsp://127."))

        // Tapping the row copies the URL without the suffix and confirms with a toast.
        tap("Server URL")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(serverUrl, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Server URL copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoChoicesSaveTheirPrefsAndStopARunningStream() {
        val service = startRtpService()
        RtpService.startStream()
        waitUntil { service.notificationTitle == "Streaming: 1 MBit/s" }
        open()
        assertEquals("1 MBit/s", subtitleOf("Bitrate"))

        tap("Back camera resolution")
        // Index 1 of the back sizes is 1280x720; changing a video setting while streaming stops
        // the stream and shows a toast.
        answer(choice = 1)
        assertEquals(1, App.prefs.resolution_back_index)
        assertEquals("1280x720", subtitleOf("Back camera resolution"))
        assertEquals("Stream stopped", ShadowToast.getTextOfLatestToast())
        assertFalse(RtpService.isStreamingStarted)
        assertFalse(service.camera.isStreaming)

        tap("Bitrate")
        // Choice 3 is 2 MBit/s, stored as 2097152 bits/s.
        answer(choice = 3)
        assertEquals(2 * 1024 * 1024, App.prefs.bitrateBps)
        assertEquals("2 MBit/s", subtitleOf("Bitrate"))

        tap("FPS")
        // A number too large for an Int leaves fps at 30, while 25 is accepted.
        answer(input = "99999999999")
        assertEquals(30, App.prefs.fps)
        tap("FPS")
        answer(input = "25")
        assertEquals(25, App.prefs.fps)
    }
}
