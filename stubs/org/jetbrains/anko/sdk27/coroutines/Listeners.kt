/*
 * Stand-in for Anko's click listener extension (served by no registry here); the handler runs on
 * the main thread, where the click arrives.
 */
package org.jetbrains.anko.sdk27.coroutines

import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) = setOnClickListener { handler(it) }
