package com.syviren.chimecounter

import android.content.SharedPreferences

internal object CountModel {
    internal val TAG = "CountModel"
    private val SAVED_SYM_KEY = C.PROJECT + ".project"
    private val SAVED_KEYS_KEY = C.PROJECT + ".keysKey"
    private val SAVED_VALUES_KEY = C.PROJECT + ".valuesKey"
    private val SAVED_MUTED_KEY = C.PROJECT + ".muted"
    /**
     * Project names must not contain this, or key and value counts differ and restore skips every
     * entry.
     */
    private val DELIMITER = ";"

    private var sSym = "" // Current
    private val sSymCounts = HashMap<String, Int>()
    internal var muted = false

    val hasProject: Boolean
        get() = sSym != ""

    var project: String
        get() {
            return sSym
        }
        set(next) {
            sSym = next
        }

    var count: Int
        get() {
            return getCount(sSym)
        }
        set(next) {
            setCount(sSym, next)
        }

    internal fun getCount(project: String): Int {
        // Projects without an entry read as 0.
        return sSymCounts[project] ?: 0
    }

    private fun setCount(project: String, next: Int) {
        sSymCounts[project] = next
    }

    private fun removeCount(project: String) {
        sSymCounts.remove(project)
    }

    internal fun saveState(prefs: SharedPreferences) {
        // Save current project
        val editor = prefs.edit()
        editor.putString(SAVED_SYM_KEY, sSym)

        // Keys and Values as array
        // Omit 0 value entries
        val keys = ArrayList<String>()
        val values = ArrayList<String>()
        for (pair in sSymCounts.entries) {
            val value = pair.value
            // Zero and negative counts are not saved; a missing zero still reads back as 0 from
            // getCount.
            if (value > 0) {
                keys.add(pair.key)
                values.add(value.toString())
            }
        }
        editor.putString(SAVED_KEYS_KEY, keys.joinToString(DELIMITER))
        editor.putString(SAVED_VALUES_KEY, values.joinToString(DELIMITER))
        // Save mute state
        editor.putBoolean(SAVED_MUTED_KEY, muted)
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // reporting no failure.
        editor.apply()
    }

    internal fun restoreState(prefs: SharedPreferences?) {
        // Check for null and valid keys
        if (prefs == null || !prefs.contains(SAVED_SYM_KEY))
            return

        // Last project: nothing more to restore if empty
        sSym = prefs.getString(SAVED_SYM_KEY, "").toString()
        // With no saved project, stored counts and the mute flag are not restored.
        if (sSym == "") return

        // Values, must exist but may be empty
        // These need to be in order
        val savedKeys = prefs.getString(SAVED_KEYS_KEY, "")!!
        val savedValues = prefs.getString(SAVED_VALUES_KEY, "")!!
        // Trailing empty parts are dropped, so "" gives no keys and "a;b" gives two.
        val keys = savedKeys.split(DELIMITER.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val values = savedValues.split(DELIMITER.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Restored keys and values must match
        if (keys.size != values.size) return

        // Fill the map
        for (i in keys.indices) {
            try {
                val value = Integer.parseInt(values[i])
                // Restored entries merge into the map; entries already present but not saved stay.
                sSymCounts[keys[i]] = value // May update value if duplicate
            } catch (ex: NumberFormatException) {
                // Skip entries that cannot be parsed
                continue
            }

        }
        // Restore mute state (muted)
        muted = prefs.getBoolean(SAVED_MUTED_KEY, false)
    }

    fun cleanState(valid: Array<String>) { // current codes
        // To prevent the saved state from growing
        // Removes unused stored keys/values
        // Create a safe copy of the keys
        val keys = sSymCounts.keys.toList()
        for (x in keys) {
            if (!valid.contains(x)) removeCount(x)
        }
    }
}
