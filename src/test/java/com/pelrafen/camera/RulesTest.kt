/*
 * Checks rules that need no running service: the preference keys and defaults written on first
 * start, and the text formats for resolutions, sizes and bitrates. It also covers the resolution
 * height filter and the bus's single delivery per receiver. The sensor and battery streams are
 * checked for what they emit and for unregistering their listeners when cancelled or disposed.
 * Only the bus and preferences come from App.
 */
package com.pelrafen.camera

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.preference.PreferenceManager
import android.util.Size
import com.github.pwittchen.reactivesensors.library.SensorNotFoundException
import com.pelrafen.camera.misc.C
import com.pelrafen.camera.misc.Prefs
import com.pelrafen.camera.misc.StringUtils
import com.pelrafen.camera.rx.RxSensors
import com.pelrafen.camera.rx.events.RxEventStreamStarted
import com.pelrafen.camera.rx.rxBus.RxEvent
import com.pelrafen.camera.rx.rxBus.RxBus
import com.pelrafen.camera.rx.rxBus.RxEventReceiver
import io.reactivex.rxjava3.disposables.CompositeDisposable
import com.pelrafen.camera.ui.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun prefsDefaultsAreWrittenOnFirstStartAndSavedValuesKept() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // App.onCreate has already run initDefaults, so the preferences hold exactly these
        // thirteen keys.
        assertEquals(setOf("autostart", "deviceId", "apiUrl", "token", "fps", "bitrateBps", "rtmpStreamerUrl",
            "rtspServerPort", "resolution_back_index", "resolution_front_index", "rtspServerMode", "isFrontCamera", "zoom"),
            preferences.all.keys)
        assertEquals(30, preferences.getInt("fps", 0))
        assertEquals(1f, preferences.getFloat("zoom", 0f))

        // A stored value survives a second initDefaults, while a removed key is written again with
        // its default.
        App.prefs.fps = 25
        preferences.edit().remove("zoom").commit()
        val restarted = Prefs(preferences).apply { initDefaults() }
        assertEquals(25, restarted.fps)
        assertEquals(1f, preferences.getFloat("zoom", 0f))
    }

    @Test
    fun resolutionNamesAndBitrateUnits() {
        // Both 3840x2160 and 4096x1716 are named 4K, and a size with no name falls back to
        // WIDTHxHEIGHT.
        assertEquals(listOf("4K", "4K", "1080p", "720p", "480p", "240p", "1280x800"),
            listOf(3840 to 2160, 4096 to 1716, 1920 to 1080, 1280 to 720, 640 to 480, 320 to 240, 1280 to 800)
                .map { (w, h) -> StringUtils.getResolutionName(w, h) })
        // Negative and zero sizes give "0"; 1536 B gives 1.5 kB and 2^30 B gives 1 GB, so the
        // units step by 1024.
        assertEquals(listOf("0", "0", "500 B", "1.5 kB", "1 GB"),
            listOf(-5L, 0L, 500L, 1536L, 1L shl 30).map { StringUtils.readableFileSize(it) })
        assertEquals("2 kBit/s", StringUtils.formatBitrate(2048))
    }

    @Test
    fun acceptableResolutionsKeepHeightsFrom240To2000InOrder() {
        // Heights 2001 and 239 are dropped while 240 and 2000 are kept, so both bounds are
        // inclusive, and the input order stays.
        val sizes = listOf(Size(1, 2001), Size(2, 2000), Size(3, 239), Size(4, 240), Size(5, 1080))
        assertEquals(listOf(Size(2, 2000), Size(4, 240), Size(5, 1080)), C.filterAcceptableResolutions(sizes))
    }

    @Test
    fun rxBusDeliversOncePerRegistrationAndNothingAfterUnregister() {
        var received = 0
        val receiver = object : RxEventReceiver() {
            override fun onRxEventReceived(rxEvent: RxEvent) {
                received++
            }
        }
        // Idling the main looper lets the delivery run before the count is read.
        fun post() = App.rxBus.post(RxEventStreamStarted()).also { ShadowLooper.idleMainLooper() }

        // Registering the same receiver twice still gives one delivery per post.
        App.rxBus.register(receiver)
        App.rxBus.register(receiver)
        post()
        assertEquals(1, received)
        App.rxBus.unregister(receiver)
        post()
        assertEquals(1, received)
        // Unregistering must also drop the subscription, leaving the bus's private
        // CompositeDisposable empty.
        val subscriptions = RxBus::class.java.getDeclaredField("disposables").apply { isAccessible = true }
        assertEquals(0, (subscriptions.get(App.rxBus) as CompositeDisposable).size())
        // A receiver can register again after unregistering.
        App.rxBus.register(receiver)
        post()
        assertEquals(2, received)
    }

    @Test
    fun sensorEventsArriveAndAMissingSensorFails() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        val sensors = RxSensors(app)

        // test() subscribes at once; the shadow SensorManager then hands the built event to the
        // listener, and the stream emits that same object.
        val events = sensors.sensor(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME).test()
        val event = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 9.8f, 0f)).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event)
        events.assertValue(event)
        events.cancel()
        // Cancelling must unregister the sensor listener.
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())

        // No gyroscope was added to the shadow manager, so subscribing fails with
        // SensorNotFoundException.
        sensors.sensor(Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_DELAY_GAME).test()
            .assertError(SensorNotFoundException::class.java)
    }

    @Test
    fun batteryEmitsTheLevelOfEachBatteryBroadcastUntilDisposed() {
        val levels = RxSensors(app).battery().test()
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42))
        ShadowLooper.idleMainLooper()
        // The level extra is emitted as sent.
        levels.assertValue(42)
        levels.dispose()
        ShadowLooper.idleMainLooper()
        // Disposing must unregister the battery receiver.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED) })
    }
}
