/*
 * A marker type with no methods; anything posted on RxBus must implement it.
 */
package com.pelrafen.camera.rx.rxBus;

public interface RxEvent {
}
