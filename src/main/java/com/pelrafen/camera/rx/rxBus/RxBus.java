/*
 * Delivers posted events to every registered receiver on the Android main thread through one
 * shared subject. Register stores the subscription on the receiver, and unregister finds it there.
 * Because of this, a receiver holds at most one live subscription.
 */
package com.pelrafen.camera.rx.rxBus;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import timber.log.Timber;

public class RxBus {

    /**
     * A PublishSubject replays nothing, so a receiver only sees events posted after it registers.
     */
    private final PublishSubject<RxEvent> _bus = PublishSubject.create();
    private CompositeDisposable disposables = new CompositeDisposable();

    public void post(RxEvent event) {
        _bus.onNext(event);
    }

    private Disposable subscribe(Consumer<RxEvent> consumer) {
        Disposable subscription = _bus.observeOn(AndroidSchedulers.mainThread()).subscribe(
            consumer,
            error -> Timber.e(error, "UNHANDLED EXCEPTION IN RX_EVENT_BUS!")
        );
        disposables.add(subscription);
        return subscription;
    }

    public void register(IRxEventReceiver receiver) {
        Disposable subscription = receiver.getRxEventBusDisposable();
        // Already subscribed with a live subscription
        if (subscription != null && !subscription.isDisposed()) {
            return;
        }

        subscription = subscribe(receiver::onRxEventReceived);
        receiver.onSubscribeToRxEventBus(subscription);
    }

    public void unregister(IRxEventReceiver receiver) {
        Disposable subscription = receiver.getRxEventBusDisposable();
        if (subscription != null && !subscription.isDisposed()) {
            // CompositeDisposable.remove also disposes the subscription. This ends delivery and
            // lets a later register call subscribe the receiver again.
            disposables.remove(subscription);
        }
    }
}
