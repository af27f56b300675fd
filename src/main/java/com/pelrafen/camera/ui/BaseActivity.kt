/*
 * Base activity that creates an RxPermissions helper and keeps the event-bus subscription handed
 * to it. Subscriptions passed through autodispose join a container that onStop disposes and
 * onStart replaces.
 */
package com.pelrafen.camera.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.pelrafen.camera.rx.rxBus.IRxEventReceiver
import com.tbruyelle.rxpermissions3.RxPermissions

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

abstract class BaseActivity : AppCompatActivity(), IRxEventReceiver {
    /**
     * An already-disposed placeholder, so the getter returns a valid Disposable before any
     * subscription is stored.
     */
    private var rxBusSubscription : Disposable = Disposable.disposed()
    lateinit var rxPermissions: RxPermissions
    lateinit var disposables : CompositeDisposable

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        rxPermissions = RxPermissions(this)
        disposables = CompositeDisposable()
    }

    override fun onStart() {
        super.onStart()
        // A disposed CompositeDisposable disposes anything added later, so the one disposed in
        // onStop must be replaced here.
        disposables = CompositeDisposable()
    }

    override fun onStop() {
        super.onStop()
        disposables.dispose()
        disposables.clear()
    }

    // Ties the subscription to the current start/stop cycle
    protected fun Disposable.autodispose(): Disposable {
        disposables.add(this)
        return this
    }

    override fun onSubscribeToRxEventBus(subscription : Disposable) {
        this.rxBusSubscription = subscription
    }

    override fun getRxEventBusDisposable() : Disposable {
        return rxBusSubscription
    }
}
