/*
 * Lets RxBus store a receiver's subscription on the receiver itself and deliver events to it.
 */
package com.pelrafen.camera.rx.rxBus;

import io.reactivex.rxjava3.disposables.Disposable;

public interface IRxEventReceiver {

    Disposable getRxEventBusDisposable();

    void onSubscribeToRxEventBus(Disposable disposable);

    void onRxEventReceived(RxEvent rxEvent);
}
