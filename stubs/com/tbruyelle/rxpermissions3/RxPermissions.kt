/*
 * Stand-in for RxPermissions for RxJava 3 (served by no registry here): asks Android for
 * permissions through a headless fragment and emits whether all of them are granted.
 */
package com.tbruyelle.rxpermissions3

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.AsyncSubject

class RxPermissions(private val activity: FragmentActivity) {

    private val fragment: RxPermissionsFragment = activity.supportFragmentManager.let { manager ->
        manager.findFragmentByTag(TAG) as RxPermissionsFragment?
            ?: RxPermissionsFragment().also { manager.beginTransaction().add(it, TAG).commitNow() }
    }

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Asks at once for the permissions not yet granted; the answer is kept for a later subscriber.
     */
    fun request(vararg permissions: String): Observable<Boolean> {
        val missing = permissions.filterNot { isGranted(it) }
        return if (missing.isEmpty()) Observable.just(true) else fragment.request(missing.toTypedArray())
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}

class RxPermissionsFragment : Fragment() {

    private val pending = HashMap<Int, AsyncSubject<Boolean>>()
    private var lastRequestCode = 0

    fun request(permissions: Array<String>): Observable<Boolean> {
        val result = AsyncSubject.create<Boolean>()
        pending[++lastRequestCode] = result
        requestPermissions(permissions, lastRequestCode)
        return result
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val result = pending.remove(requestCode) ?: return
        result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        result.onComplete()
    }
}
