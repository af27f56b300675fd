/*
 * Activity that shows the camera preview and controls for streaming that runs in RtpService. It
 * starts that service in onCreate and hands it the OpenGlView whenever the surface changes or
 * permissions are granted. When the surface or the activity goes away, it gives the service the
 * application context instead. The start/stop button, pinch zoom and info panel read App.prefs and
 * call RtpService's static methods. Stream events arriving through App.rxBus update the button and
 * bitrate, and a connectivity stream subscribed in onStart shows or hides a no-connection banner.
 */
package com.pelrafen.camera.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Size
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.pelrafen.camera.R
import com.pelrafen.camera.misc.C
import com.pelrafen.camera.misc.StreamingListener
import com.pelrafen.camera.misc.StringUtils
import com.pelrafen.camera.rx.events.RxEventStreamBitrate
import com.pelrafen.camera.rx.events.RxEventStreamStarted
import com.pelrafen.camera.rx.events.RxEventStreamStopped
import com.pelrafen.camera.rx.rxBus.RxEvent
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.iconics.view.IconicsButton
import com.pedro.rtplibrary.rtmp.RtmpCamera2
import com.pedro.rtplibrary.view.OpenGlView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlin.math.roundToInt

import org.jetbrains.anko.sdk27.coroutines.onClick

import timber.log.Timber

@SuppressLint("NewApi")
class MainActivity : BaseActivity(), SurfaceHolder.Callback {
    /**
     * Set true in surfaceChanged and false in surfaceDestroyed, so it tracks whether the preview
     * surface is currently handed to RtpService.
     */
    private var surfaceReady = false
    private lateinit var serviceIntent: Intent
    private lateinit var scaleGestureDetector: ScaleGestureDetector


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Timber.i("onCreate")
        setContentView(R.layout.activity_main)

        // Fed only from onTouchEvent, so pinch gestures anywhere in the activity drive zoom.
        scaleGestureDetector = ScaleGestureDetector(this, ScaleGestureDetectorListener())

        val surface = findViewById<OpenGlView>(R.id.rtpOpenGlView)
        // Registering this activity lets the surface lifecycle callbacks below attach and detach
        // the preview.
        surface.holder.addCallback(this)

        val btnStart = findViewById<Button>(R.id.btnStarter)
        btnStart.onClick { streamStartStop() }

        val btnSwitchCam = findViewById<IconicsButton>(R.id.btnSwitchCamera)
        btnSwitchCam.onClick {
            RtpService.switchCamera()
            // The info panel is refreshed after switching because the resolution shown depends on
            // App.prefs.isFrontCamera.
            readPreferences()
        } 

        val btnPref = findViewById<IconicsButton>(R.id.btnPreferences)
        btnPref.setOnClickListener{
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }

        val panel = findViewById<LinearLayout>(R.id.layInfoPanel)
        panel.onClick {
            // A tap on the info panel behaves exactly like the preferences button.
            findViewById<IconicsButton>(R.id.btnPreferences).callOnClick()
        } 

        serviceIntent = Intent(applicationContext, RtpService::class.java)
        // The service is started rather than bound, so it can keep streaming after this activity
        // is destroyed.
        startService(serviceIntent)

        requestPermissions()

        // Registration routes stream events to onRxEventReceived; onDestroy unregisters.
        App.rxBus.register(this)
    }

    override fun onStart() {
        super.onStart()
        Timber.i("onStart")

        // Re-reading here picks up changes made in SettingsActivity when the user returns.
        readPreferences()

        // The button is synced from the service, since streaming may have started or stopped while
        // this activity was not visible.
        if (RtpService.isStreamingStarted)
            onStreamingStarted()
        else
            onStreamingStopped()

        // Wraps the ReactiveNetwork subscription so disposing the outer subscription also disposes
        // the inner one through setCancellable.
        val sub = Observable.create<Connectivity> { emitter ->
            val network = ReactiveNetwork.observeNetworkConnectivity(this)
                .subscribe(
                    { connectivity -> emitter.onNext(connectivity) },
                    { e -> emitter.onError(e) }
                )
            emitter.setCancellable { network.dispose() }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ connectivity ->
                Timber.w("connectivity: $connectivity")
                // Only the CONNECTED state hides the banner; every other detailed state shows it.
                // Errors are ignored and leave the banner as it was.
                val visibility = if (connectivity.detailedState() == NetworkInfo.DetailedState.CONNECTED)
                    View.GONE
                else
                    View.VISIBLE

                findViewById<TextView>(R.id.layNoConnection).visibility = visibility

            }) {
                // do nothing
            }
        sub.autodispose()
    }

    override fun onStop() {
        super.onStop()
        Timber.i("onStop")
    }


    override fun onDestroy() {
        Timber.i("onDestroy")
        super.onDestroy()

        // While streaming, the service gets the application context in place of the activity's
        // view and keeps running; otherwise it is stopped.
        if (RtpService.isStreamingStarted) {
            RtpService.setView(applicationContext)
        } else {
            stopService(Intent(this, RtpService::class.java))
        }

        App.rxBus.unregister(this)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every touch goes only to the scale detector; a null event throws.
        return scaleGestureDetector.onTouchEvent(event!!)
    }


    // -----------------------------------------------------------------------------------------------
    private fun streamStartStop() {
        vibrate()
        // The button drawable is set immediately rather than waiting for the RxEventStreamStarted
        // or RxEventStreamStopped event, which later sets the same drawable.
        if (RtpService.isStreamingStarted) {
            RtpService.stopStream()
            onStreamingStopped()
        } else {
            RtpService.startStream()
            onStreamingStarted()
        }
    }

    /**
     * On Q and later, plays the predefined double click; on O through P, a 200 ms one-shot at
     * default amplitude; earlier, the 200 ms legacy call.
     */
    private fun vibrate() {
        //vibrate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
                VibrationEffect.createPredefined(
                    VibrationEffect.EFFECT_DOUBLE_CLICK
                )
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
                VibrationEffect.createOneShot(
                    200,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(200)
        }
    }

    private fun onStreamingStarted() {
        findViewById<Button>(R.id.btnStarter).background = getDrawable(R.drawable.button_stop)
    }

    private fun onStreamingStopped() {
        findViewById<Button>(R.id.btnStarter).background = getDrawable(R.drawable.button_rec)
    }


    private fun readPreferences() {
        Timber.i( "read preferences")

        // The camera object is only used to query the supported front and back resolution lists. A
        // stored index beyond the filtered list's size throws.
        val camera = RtmpCamera2(this, false, StreamingListener())
        val resolution: Size
        if (App.prefs.isFrontCamera) {
            resolution =
                C.filterAcceptableResolutions(camera.resolutionsFront).get(App.prefs.resolution_front_index)
        } else {
            resolution =
                C.filterAcceptableResolutions(camera.resolutionsBack).get(App.prefs.resolution_back_index)
        }

        findViewById<TextView>(R.id.tvMode).setText(if (App.prefs.rtspServerMode) R.string.rtsp_server_mode else R.string.rtmp_streamer_mode)
        findViewById<TextView>(R.id.tvResolution).setText(StringUtils.getResolutionName(resolution.width, resolution.height))
        findViewById<TextView>(R.id.tvFps).setText(App.prefs.fps.toString())
        findViewById<TextView>(R.id.tvBitrate).setText(StringUtils.formatBitrate(App.prefs.bitrateBps))

        RtpService.setZoom(App.prefs.zoom)
        // Displays the zoom read back from the service rather than the preference value.
        displayZoom(RtpService.getZoom())
    }


    private fun displayZoom(zoom: Float) {
        // Rounds to one decimal, e.g. 1.46 becomes 14.6, then 15, then 1.5, shown as "x1.5".
        var prec = (zoom*10).roundToInt() / 10.0f
        findViewById<TextView>(R.id.tvZoom).setText("x" + prec)
    }

    inner class ScaleGestureDetectorListener : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            var zoom = RtpService.getZoom()
            // Zoom is multiplicative per scale step, e.g. 2.0 with factor 0.4 gives 0.8, which the
            // next line raises to 1.0. No upper limit is applied here.
            zoom *= detector.scaleFactor
            zoom = Math.max(1.0f, zoom) // zoom cannot be less then 1.0f
            RtpService.setZoom(zoom)
            displayZoom(RtpService.getZoom())
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {
            // Zoom is persisted only when the gesture ends, not on every scale step.
            App.prefs.zoom = RtpService.getZoom()
        }
    }


    private fun requestPermissions(){
        // Returns early only if all four permissions are already granted; otherwise all four are
        // requested together.
        if (rxPermissions.isGranted(Manifest.permission.CAMERA)
            && rxPermissions.isGranted(Manifest.permission.RECORD_AUDIO)
            && rxPermissions.isGranted(Manifest.permission.FOREGROUND_SERVICE)
            && rxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) {
            return
        }

        rxPermissions
            .request(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .subscribe(
                { granted ->
                    if (granted) {
                        // On grant, the preview is attached the same way surfaceChanged does it.
                        val surface = findViewById<OpenGlView>(R.id.rtpOpenGlView)
                        RtpService.setView(surface)
                        RtpService.startPreview()
                    } else {
                        // Denial and a request error both show the same snackbar.
                        Snackbar.make(findViewById(R.id.rtpOpenGlView), "need premissions", Snackbar.LENGTH_SHORT).show()
                    }
                },
                { e ->
                    Snackbar.make(findViewById(R.id.rtpOpenGlView), "need premissions", Snackbar.LENGTH_SHORT).show()
                }
            )
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        Timber.i( "surface created")
    }

    /**
     * Runs on every size change, re-attaching the view, restarting the preview and reapplying the
     * stored zoom.
     */
    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        Timber.i("surface changed: ${width}x${height}")

        val surface = findViewById<OpenGlView>(R.id.rtpOpenGlView)
        RtpService.setView(surface)
        RtpService.startPreview()

        RtpService.setZoom(App.prefs.zoom)
        displayZoom(RtpService.getZoom())

        surfaceReady = true
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        Timber.i("surface destroyed")
        // Detaches the preview from the disappearing surface by giving the service the application
        // context.
        RtpService.setView(applicationContext)
        surfaceReady = false
    }

    override fun onRxEventReceived(rxEvent: RxEvent) {
        if (rxEvent is RxEventStreamStarted) {
            onStreamingStarted()
        } else if (rxEvent is RxEventStreamStopped) {
            onStreamingStopped();
        } else if (rxEvent is RxEventStreamBitrate) {
            // The live bitrate from the service replaces the configured bitrate written by
            // readPreferences.
            findViewById<TextView>(R.id.tvBitrate).setText(StringUtils.formatBitrate(rxEvent.value))
        }
    }

}
