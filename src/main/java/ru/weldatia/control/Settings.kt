/*
 * Stores the chosen device address, an enabled flag and an id counter in private
 * SharedPreferences. Each write commits synchronously, and check throws IllegalStateException if a
 * commit fails.
 */
package ru.weldatia.control

import android.content.Context
import android.content.SharedPreferences

class Settings(context: Context) {
    private var nextId = 0L
    private var reservedUntil = 0L
    private val prefs = context.getSharedPreferences("weldatia", Context.MODE_PRIVATE)
    val address: String? get() = prefs.getString("device", null)
    val enabled: Boolean get() = prefs.getBoolean("enabled", true)

    fun start(address: String) {
        prefs.edit().putString("device", address).putBoolean("enabled", true).checkCommit()
    }

    fun stop() {
        prefs.edit().putBoolean("enabled", false).checkCommit()
    }

    // Reserves ids in batches of 128, persisting the end of the batch before handing any out.
    fun nextId(): Long {
        if (nextId == reservedUntil) {
            var first = prefs.getLong("nextId", 1)
            // Once the stored value passes this bound, numbering restarts at 1.
            if (first > 4294967167L) first = 1
            val end = first + 128
            prefs.edit().putLong("nextId", end).checkCommit()
            nextId = first
            reservedUntil = end
        }
        // Example: a stored 1 yields ids 1 through 128 and stores 129. Ids left unused in a batch
        // are skipped after a restart.
        return nextId++
    }

    private fun SharedPreferences.Editor.checkCommit() {
        check(commit())
    }
}
