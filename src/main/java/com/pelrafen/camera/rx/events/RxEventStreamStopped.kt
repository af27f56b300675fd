/*
 * Payload-free RxEvent signalling that a stream has stopped.
 */
package com.pelrafen.camera.rx.events

import com.pelrafen.camera.rx.rxBus.RxEvent

class RxEventStreamStopped: RxEvent
