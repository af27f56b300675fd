/*
 * RxEvent carrying a single Long value, the stream bitrate.
 */
package com.pelrafen.camera.rx.events

import com.pelrafen.camera.rx.rxBus.RxEvent

class RxEventStreamBitrate(val value : Long) : RxEvent
