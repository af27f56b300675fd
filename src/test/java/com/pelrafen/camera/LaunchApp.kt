package com.pelrafen.camera

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric, as a launcher does and prints the main screen:
 * mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * Not one of the tests: its name keeps it out of a plain mvn test.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Application: ${app.javaClass.name}, launcher activity: ${activity.javaClass.name}, title: ${activity.title}")
        for (id in listOf(R.id.tvMode, R.id.tvResolution, R.id.tvFps, R.id.tvBitrate, R.id.tvZoom)) {
            println("  ${app.resources.getResourceEntryName(id)}: ${activity.findViewById<TextView>(id).text}")
        }
        val recording = activity.findViewById<TextView>(R.id.btnStarter).background.constantState ==
            activity.getDrawable(R.drawable.button_stop)!!.constantState
        println("  btnStarter: " + if (recording) "button_stop (streaming)" else "button_rec (not streaming)")
        controller.pause().stop().destroy()
    }
}
