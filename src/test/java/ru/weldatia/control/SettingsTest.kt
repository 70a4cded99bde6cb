/*
 * These tests check how Settings hands out ids. Ids come in batches of 128, and the end of each
 * batch is saved before any id in it is returned. A restarted app therefore skips the unused rest
 * of a batch rather than reusing ids, and ids wrap back to 1 instead of reaching 2^32.
 */
package ru.weldatia.control

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("weldatia", Context.MODE_PRIVATE)

    @Test
    fun idsComeInBatchesWhoseEndIsSavedFirst() {
        val settings = Settings(app)
        assertEquals(1L, settings.nextId())
        // The saved value is already 1 + 128 = 129 when the first id is returned.
        assertEquals(129L, prefs.getLong("nextId", 0))
        repeat(127) { settings.nextId() }
        // After 128 ids (1 through 128), the next is 129 and the saved end moves to 257.
        assertEquals(129L, settings.nextId())
        assertEquals(257L, prefs.getLong("nextId", 0))
        // A restarted app skips the rest of the batch rather than reuse its ids.
        assertEquals(257L, Settings(app).nextId())
    }

    @Test
    fun idsWrapBelowTwoToTheThirtyTwo() {
        // 4294967167 + 128 = 4294967295 = 2^32 − 1, so this batch still fits.
        prefs.edit().putLong("nextId", 4294967167L).commit()
        assertEquals(4294967167L, Settings(app).nextId())
        assertEquals(4294967295L, prefs.getLong("nextId", 0))
        // 4294967168 + 128 reaches 2^32, so the batch wraps and starts again at 1.
        prefs.edit().putLong("nextId", 4294967168L).commit()
        assertEquals(1L, Settings(app).nextId())
    }
}
