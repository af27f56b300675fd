/*
 * Broadcast receiver that, when the autostart preference is on, shows a short toast, starts
 * RtpService, then calls its setView and startStream with the receiving context. The intent is
 * never inspected, so any broadcast delivered here runs the same steps.
 */
package com.pelrafen.camera.misc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.pelrafen.camera.R
import com.pelrafen.camera.ui.App
import com.pelrafen.camera.ui.RtpService
import timber.log.Timber

class StartupReceiver : BroadcastReceiver() {

    override fun onReceive(
        context: Context,
        intent: Intent?
    ) {
        if (App.prefs.autostart) {
            Timber.d("startup")
            Toast.makeText(
                context,
                context.getString(R.string.app_name) + " start streaming",
                Toast.LENGTH_SHORT
            ).show()
            context.startService(
                Intent(
                    context,
                    RtpService::class.java
                )
            )
            // startService returns without waiting for the service to be created, so these calls
            // run right after the request.
            RtpService.setView(context)
            RtpService.startStream()
        }
    }
}
