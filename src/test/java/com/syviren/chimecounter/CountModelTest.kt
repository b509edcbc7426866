/*
 * Checks how CountModel saves its current letter, its per-letter counts and its mute flag to
 * shared preferences, and how it reads them back. Counts are stored as two semicolon-joined lists
 * matched by position: letters in keysKey and numbers in valuesKey. Each test first calls
 * resetCountModel, because the model is an object and keeps its state between tests.
 */
package com.syviren.chimecounter

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** CountModel is an object that outlives each test: this empties it. */
internal fun resetCountModel() {
    // Emptying the counts, the letter and the mute flag keeps one test's counting from showing up
    // in the next.
    CountModel.cleanState(arrayOf())
    CountModel.project = ""
    CountModel.muted = false
}

@RunWith(RobolectricTestRunner::class)
class CountModelTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(C.PROJECT, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        resetCountModel()
    }

    private fun store(project: String, keys: String, values: String) {
        // Muted is always stored as true, so each restore test can tell whether restoreState took
        // it.
        prefs.edit()
            .putString(C.PROJECT + ".project", project)
            .putString(C.PROJECT + ".keysKey", keys)
            .putString(C.PROJECT + ".valuesKey", values)
            .putBoolean(C.PROJECT + ".muted", true)
            .commit()
    }

    @Test
    fun saveKeepsTheLetterAndOnlyPositiveCounts() {
        // Alpha is left at zero before the switch to Beta, so the saved lists hold Beta alone, and
        // muted is written false.
        CountModel.project = "\u0391"
        CountModel.count = 0
        CountModel.project = "\u0392"
        CountModel.count = 3
        CountModel.saveState(prefs)
        assertEquals("\u0392", prefs.getString(C.PROJECT + ".project", null))
        assertEquals("\u0392", prefs.getString(C.PROJECT + ".keysKey", null))
        assertEquals("3", prefs.getString(C.PROJECT + ".valuesKey", null))
        assertFalse(prefs.getBoolean(C.PROJECT + ".muted", true))
    }

    @Test
    fun restoreSkipsEntriesThatCannotBeRead() {
        // The "x" cannot be read as a count, so only Alpha's entry is skipped and Beta's 4 is
        // still taken.
        store("\u0391", "\u0391;\u0392", "x;4")
        CountModel.restoreState(prefs)
        assertEquals("\u0391", CountModel.project)
        assertEquals(0, CountModel.getCount("\u0391"))
        assertEquals(4, CountModel.getCount("\u0392"))
        assertTrue(CountModel.muted)
    }

    @Test
    fun restoreTakesNoCountsFromMismatchedLists() {
        // Two letters against one value: the restored letter survives, but no count is taken from
        // the lists.
        store("\u0391", "\u0391;\u0392", "4")
        CountModel.restoreState(prefs)
        assertEquals("\u0391", CountModel.project)
        assertEquals(0, CountModel.getCount("\u0391"))
        assertEquals(0, CountModel.getCount("\u0392"))
    }

    @Test
    fun restoreWithNoStoredLetterTakesNothing() {
        // With a blank stored letter, neither the counts nor the stored muted flag are taken.
        store("", "\u0391", "4")
        CountModel.restoreState(prefs)
        assertFalse(CountModel.hasProject)
        assertEquals(0, CountModel.getCount("\u0391"))
        assertFalse(CountModel.muted)
    }
}
