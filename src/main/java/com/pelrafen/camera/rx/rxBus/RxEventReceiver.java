/*
 * Keeps the subscription that RxBus hands over, so subclasses only have to implement
 * onRxEventReceived. The stored value starts as null, which lets the first register call
 * subscribe.
 */
package com.pelrafen.camera.rx.rxBus;

import io.reactivex.rxjava3.disposables.Disposable;

public abstract class RxEventReceiver implements IRxEventReceiver {

    private Disposable rxEventBusSubscription;

    @Override
    public void onSubscribeToRxEventBus(Disposable subscription) {
        this.rxEventBusSubscription = subscription;
    }

    @Override
    public Disposable getRxEventBusDisposable() {
        return rxEventBusSubscription;
    }
    
    @Override
    public abstract void onRxEventReceived(RxEvent rxEvent);
}
