/*
 * Stand-in for Anko's system service extensions (served by no registry here): the two this app reads.
 */
package org.jetbrains.anko

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

val Context.clipboardManager: ClipboardManager
    get() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
