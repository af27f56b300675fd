/*
 * Wraps Android sensor, battery and location sources as RxJava 2 streams. Each method forwards
 * items, errors and completion from an underlying library stream into an RxJava 2 emitter, and
 * ties the cleanup of that stream to the emitter's disposal.
 */
package com.pelrafen.camera.rx

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.SensorEvent
import android.location.Location
import android.os.BatteryManager
import com.f2prateek.rx.receivers.RxBroadcastReceiver
import com.github.pwittchen.reactivesensors.library.ReactiveSensors
import com.google.android.gms.location.LocationRequest
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider

class RxSensors(val context: Context) {

  internal val locationProvider: ReactiveLocationProvider = ReactiveLocationProvider(context)

  private val reactiveSensors = ReactiveSensors(context)

  fun sensor(
      sensorType: Int,
      samplingPeriodUs: Int
  ): Flowable<SensorEvent> {
    // With LATEST backpressure only the newest event is kept when the consumer falls behind, so
    // slow subscribers skip intermediate readings.
    return Flowable.create<SensorEvent>(
        { emitter ->
          emitter.setDisposable(ReactiveSensors(context)
              .observeSensor(sensorType, samplingPeriodUs)
              .doOnComplete { emitter.onComplete() }
              .subscribe(
                  {
                    if (it.sensorEvent != null) {
                      emitter.onNext(it.sensorEvent)
                    } else {
                      // A wrapper with no sensor event ends the stream with an error that carries
                      // no message.
                      emitter.onError(Exception())
                    }
                  },
                  {
                    emitter.onError(it)
                  }))
        },
        BackpressureStrategy.LATEST
    )
  }

  fun battery(): Observable<Int> {
    // Bridges an RxJava 1 receiver stream; the cancellable unsubscribes it when the RxJava 2
    // observer disposes.
    return Observable.create<Int> { emitter ->
      val receiver = RxBroadcastReceiver.create(context, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
          .doOnCompleted { emitter.onComplete() }
          .subscribe({
            // Level comes from each battery-changed broadcast; -1 is emitted when the extra is
            // absent.
            emitter.onNext(it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1))
          }, {
            emitter.onError(it)
          })
      emitter.setCancellable { receiver.unsubscribe() }
    }
  }

  fun gps(): Observable<Location> {
    // High-accuracy request at about one-second intervals, limited to five updates.
    val request = LocationRequest.create()
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        .setNumUpdates(5)
        .setInterval(1_000)
    // Emits the last known location first, then switches to location updates
    return Observable.create<Location> { emitter ->
      emitter.setDisposable(locationProvider.lastKnownLocation
          .doOnNext { emitter.onNext(it) }
          .flatMap { locationProvider.getUpdatedLocation(request) }
          .doOnComplete { emitter.onComplete() }
          .subscribe({
            // Receives the update fixes produced inside flatMap, after the last known location.
            emitter.onNext(it)
          }, {
            emitter.onError(it)
          }))
    }
  }
}
