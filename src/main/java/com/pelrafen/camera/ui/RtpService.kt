/*
 * Runs camera capture and network streaming inside an Android foreground service, and exposes
 * control through companion functions that act on the single live instance. onCreate stores that
 * instance, creates the notification channel and builds a camera object whose type comes from
 * preferences: an RTSP server, an RTMP client or an RTSP client. UI code attaches a surface or
 * context with setView, then calls startPreview and startStream, and every companion call does
 * nothing when no instance exists. Connection callbacks update the shared isStreamingStarted flag,
 * refresh the foreground notification and post stream events on the app bus.
 */
package com.pelrafen.camera.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import com.pelrafen.camera.R
import com.pelrafen.camera.misc.C
import com.pelrafen.camera.misc.ConnectCheckerRtp
import com.pelrafen.camera.misc.StringUtils
import com.pelrafen.camera.rx.events.RxEventStreamBitrate
import com.pelrafen.camera.rx.events.RxEventStreamStarted
import com.pelrafen.camera.rx.events.RxEventStreamStopped
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.encoder.input.video.CameraOpenException
import com.pedro.rtplibrary.base.Camera2Base
import com.pedro.rtplibrary.rtmp.RtmpCamera2
import com.pedro.rtplibrary.rtsp.RtspCamera2
import com.pedro.rtplibrary.view.OpenGlView
import com.pedro.rtspserver.RtspServerCamera2
import org.jetbrains.anko.notificationManager
import timber.log.Timber

class RtpService : Service() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy; every companion function reaches the service
         * through it, so calls made before creation or after destruction are no-ops.
         */
        private var instance: RtpService? = null
        private var zoom = 1f

        /**
         * Shared flag: startStream and the success and bitrate callbacks set it, stopStream and
         * the failure and disconnect callbacks clear it, and showNotification reads it to decide
         * on the Stop action.
         */
        var isStreamingStarted = false


        /**
         * The stored view also makes a later createCamera build the camera on this surface.
         */
        fun setView(openGlView: OpenGlView) {
            Timber.i("set view: OpenGlView")
            instance?.openGlView = openGlView
            instance?.camera?.replaceView(openGlView)
        }

        /**
         * Clearing openGlView makes the next createCamera use the context constructors.
         */
        fun setView(context: Context) {
            Timber.i("set view: context")
            instance?.contextApp = context
            instance?.openGlView = null
            instance?.camera?.replaceView(context)
        }

        fun startPreview() {
            val camera = instance?.camera
            // Facing comes from the saved preference, which switchCamera keeps in step with the
            // real camera.
            val cameraFacing = if (App.prefs.isFrontCamera) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK
            Timber.i("Start preview. isFront=${App.prefs.isFrontCamera}")
            camera?.startPreview(cameraFacing)
        }

        fun stopPreview() {
            val camera = instance?.camera
            Timber.i("stop preview")
            camera?.stopPreview()
        }

        fun startStream() {
            Timber.i("start stream")
            // The endpoint always comes from rtmpStreamerUrl, including in RTSP server mode.
            instance?.startStream(App.prefs.rtmpStreamerUrl)
        }

        fun stopStream() {
            Timber.i("stop stream")
            instance?.stopStream()
        }

        fun switchCamera() {
            Timber.i("switch camera")

            try {
                // Copied before stopStream because stopStream clears isStreamingStarted; reading
                // the flag afterwards would skip the restart.
                val streamingStarted = isStreamingStarted
                if(streamingStarted){
                    Toast.makeText(instance, instance?.getString(R.string.restarting_stream), Toast.LENGTH_SHORT).show()
                    stopStream()
                }
                instance?.camera?.switchCamera()
                // Must be written before startStream, which uses it to choose between the front
                // and back resolution lists and indexes.
                App.prefs.isFrontCamera = instance?.camera?.isFrontCamera() == true
                if(streamingStarted) {
                    startStream()
                }
            } catch (e: CameraOpenException) {
                Timber.e("error to switch camera")
            }
        }

        /**
         * Rebuilds the camera only while a stream is running; otherwise this call does nothing and
         * the current camera keeps its type.
         */
        fun switchStreamingMode() {
            if (isStreamingStarted) {
                // recreate camera
                instance?.createCamera()
                // start streaming as before switching
                startStream()
            }
        }

        fun getZoom(): Float {
            // Falls back to 1f when there is no instance or camera.
            return instance?.camera?.getZoom() ?: 1f
        }

        fun setZoom(value: Float) {
            zoom = value
            // Any exception from the camera is discarded, so the caller gets no error for a
            // rejected value.
            try {
                instance?.camera?.setZoom(value)
            } catch (e: Exception) {
            }
        }
    }

    private var camera: Camera2Base? = null
    private var contextApp: Context? = null
    private var openGlView: OpenGlView? = null
    /**
     * Carried by the notification's Stop intent and matched in onStartCommand.
     */
    private val actionStopStreaming = "actionStopStreaming"
    /**
     * Names the channel for every notification, and its hashCode also gives the foreground
     * notification id.
     */
    private val FOREGROUND_CHANNEL_ID = "com.pelrafen.camera.FOREGROUND_CHANNEL_ID"


    override fun onCreate() {
        super.onCreate()
        Timber.i("RTP service create")
        instance = this
        // On Android O and later the channel must exist before showNotification posts to it.
        createForegroundChannel()
        createCamera()
    }

    override fun onBind(intent: Intent?): IBinder? {
        Timber.i("RTP service bind")
        // Binding is not supported; clients use the companion functions instead.
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.i("RTP service started")
        // a sticky restart delivers a null intent
        if (intent?.action == actionStopStreaming) {
            stopStream()
        }
        // START_STICKY lets the system recreate the service after it is killed; the null intent
        // then skips the stop branch.
        return START_STICKY
    }


    override fun onDestroy() {
        super.onDestroy()
        Timber.e("RTP service destroy")
        // stopStream still posts a notification and a stopped event before the instance is
        // cleared.
        stopStream()
        camera?.stopPreview()
        instance = null
    }


    private fun createCamera() {
        // The old object is stopped first so the one being replaced is left neither streaming nor
        // previewing.
        if (camera?.isStreaming == true) {
            camera?.stopStream()
        }
        if (camera?.isOnPreview == true) {
            camera?.stopPreview()
        }
        if(App.prefs.rtspServerMode) {
            Timber.i("init rtsp server")
            camera = if (openGlView != null) {
                Timber.i("init rtsp server with openGlView")
                // With a surface the preview starts right away in the server and RTMP branches,
                // but not in the RTSP client branch.
                RtspServerCamera2(openGlView!!, connectCheckerRtp, App.prefs.rtspServerPort).also { it.startPreview() }
            } else {
                Timber.i("init rtsp server with context")
                RtspServerCamera2(baseContext, true, connectCheckerRtp, App.prefs.rtspServerPort)
            }
        }
        else {
            if (App.prefs.rtmpStreamerUrl.startsWith("rtmp")) {
                camera = if (openGlView != null) {
                    Timber.i("init rtmp streamer service with openGlView")
                    RtmpCamera2(openGlView, connectCheckerRtp).also { it.startPreview() }
                } else {
                    Timber.i("init rtmp streamer service with context")
                    RtmpCamera2(baseContext, true, connectCheckerRtp)
                }
            }
            else {
                camera = if (openGlView != null) {
                    Timber.i("init rtsp streamer service with openGlView")
                    RtspCamera2(openGlView, connectCheckerRtp)
                } else {
                    Timber.i("init rtsp streamer service with context")
                    RtspCamera2(baseContext, true, connectCheckerRtp)

                }
            }
        }
    }

    /**
     * The flag is raised before any check, so a failure below still passes through stopStream,
     * which lowers it and posts RxEventStreamStopped.
     */
    private fun startStream(endpoint: String) {
        isStreamingStarted = true
        if (camera?.isStreaming == true) {
            camera?.stopStream()
        }
        var canStream = camera != null
        if (canStream) {
            // The saved index must be below the size of the filtered list, or get throws.
            val size = if (App.prefs.isFrontCamera) {
                C.filterAcceptableResolutions(this.camera!!.resolutionsFront)
                    .get(App.prefs.resolution_front_index)
            } else {
                C.filterAcceptableResolutions(this.camera!!.resolutionsBack)
                    .get(App.prefs.resolution_back_index)
            }

            // Encoding rotation follows the device's current camera orientation.
            val rotation = CameraHelper.getCameraOrientation(this)
            canStream = this.camera!!.prepareVideo(
                size.width, size.height, App.prefs.fps, App.prefs.bitrateBps,
                rotation
            )
                    && this.camera!!.prepareAudio()
            if (canStream) {
                this.camera!!.startStream(endpoint)
                App.rxBus.post(RxEventStreamStarted())
            }
        }
        // Covers both a null camera and failed preparation.
        if (!canStream) stopStream()
    }

    private fun stopStream() {
        // Runs unconditionally, so it notifies and posts a stopped event even when nothing was
        // streaming.
        isStreamingStarted = false
        camera?.stopStream()
        showNotification(getString(R.string.stream_stopped))
        App.rxBus.post(RxEventStreamStopped())
    }

    private val connectCheckerRtp = object : ConnectCheckerRtp {
        override fun onConnectionSuccessRtp() {
            // RxEventStreamStarted was already posted by startStream; here only the flag and
            // notification change.
            isStreamingStarted = true
            showNotification("Stream started")
            Timber.i("RTP connected")
        }

        override fun onConnectionFailedRtp(reason: String) {
            isStreamingStarted = false
            // Unlike onDisconnectRtp, a failure also stops the camera's stream and posts
            // RxEventStreamStopped.
            camera?.stopStream()
            showNotification("Stream connection failed")
            App.rxBus.post(RxEventStreamStopped())
            Timber.e("RTP connection failed")
        }

        override fun onNewBitrateRtp(bitrate: Long) {
            // Each bitrate report raises the flag again, rewrites the notification text and
            // forwards the raw value on the bus.
            isStreamingStarted = true
            Timber.d("onNewBitrateRtmp: $bitrate")
            val s = StringUtils.formatBitrate(bitrate)
            showNotification("Streaming: $s")
            App.rxBus.post(RxEventStreamBitrate(bitrate))
        }

        override fun onDisconnectRtp() {
            Timber.i("RTP disconnected")
            // Posts no bus event and does not call stopStream.
            isStreamingStarted = false
            showNotification(getString(R.string.stream_stopped))
        }

        override fun onAuthErrorRtp() {
            showNotification("Auth error")
        }

        override fun onAuthSuccessRtp() {

        }
    }


    private fun createForegroundChannel() {
        // Notification channels exist only from API 26; older versions build notifications without
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val name = getString(R.string.streaming_service)
        val notificationChannel =
            NotificationChannel(FOREGROUND_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
        notificationChannel.description = getString(R.string.streaming_service)
        // Silent channel, so frequent bitrate refreshes do not make noise or vibrate.
        notificationChannel.setSound(null, null)
        notificationChannel.enableVibration(false)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Every call goes through startForeground with the same id, so it replaces the previous
     * notification instead of adding one, and the first call is what makes the service foreground.
     */
    private fun showNotification(title: String, content: String = "") {
        val context: Context = this
        val intent = Intent(context, MainActivity::class.java)
        // Tapping brings an existing MainActivity to the front instead of stacking a new one.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)

        val stopIntent = Intent(context, RtpService::class.java)
        stopIntent.action = actionStopStreaming
        val pendingStopIntent: PendingIntent = PendingIntent.getService(context, 0, stopIntent, 0)
        val actionStop = Notification.Action.Builder(
            R.drawable.ic_stop,
            getString(R.string.stop),
            pendingStopIntent
        ).build()
        val notification: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, FOREGROUND_CHANNEL_ID)
        } else {
            Notification.Builder(context)
        }
        notification
            .setSmallIcon(R.drawable.ic_round_cloud_upload_24)
            .setContentTitle(title)
            .setSubText(getString(R.string.streaming_service))
            .setContentIntent(pendingIntent)
        // The Stop action appears only while the flag is set; tapping it sends actionStopStreaming
        // back to onStartCommand.
        if (isStreamingStarted)
            notification.addAction(actionStop)
        // Callers in this class pass only a title, so this block is skipped for them.
        if (content.isNotEmpty()) {
            val style = Notification.BigTextStyle().bigText(content)
            notification.setStyle(style)
            notification.setContentText(content)
        }
        // The id is derived from a fixed string, so it is the same on every call.
        startForeground(FOREGROUND_CHANNEL_ID.hashCode() % (1 shl 4), notification.build())
    }

}
