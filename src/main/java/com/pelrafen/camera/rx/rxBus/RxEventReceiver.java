package com.pelrafen.camera.rx.rxBus;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Keeps the handle RxBus hands back. It starts null, so the first register always subscribes.
 */
public abstract class RxEventReceiver implements IRxEventReceiver {

    private Disposable rxEventBusSubscryption;

    @Override
    public void onSubscribeToRxEventBus(Disposable subscryption) {
        this.rxEventBusSubscryption = subscryption;
    }

    @Override
    public Disposable getRxEventBusDisposable() {
        return rxEventBusSubscryption;
    }
    
    @Override
    public abstract void onRxEventReceived(RxEvent rxEvent);
}
