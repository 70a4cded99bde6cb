/*
 * Starts the link service when a boot-completed broadcast arrives, and logs rather than crashes if
 * starting it throws.
 */
package ru.weldatia.control

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            runCatching { WeldatiaService.start(context) }
                .onFailure { Log.w("WELDATIA", "Cannot start after boot", it) }
        }
    }
}
