/*
 * Runs a single counter screen. onCreate restores CountModel from private preferences, cleans it
 * against the Greek letter set and picks a valid letter. It then wires the project label and the
 * count, lock, zero and decrement views. Every count change goes through changeCount, which keeps
 * the value between 0 and C.MAX_COUNT and plays a failure sound when a change is refused. The
 * companion's sLocked decides whether zero and decrement are enabled, and most actions relock
 * after they act. State is written back to preferences on pause and on instance save, and every
 * sound passes through play, which stays silent while muted.
 */
package com.syviren.chimecounter

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.provider.Settings
import android.content.SharedPreferences
import android.view.Menu
import android.view.MenuItem
import android.widget.PopupMenu

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.doubleclick.PublisherAdRequest

import kotlinx.android.synthetic.main.activity_counter.*

class CounterActivity : AppCompatActivity() {

    private var mLocked: StateListDrawable? = null

    private var mUnlocked: StateListDrawable? = null

    private var mOptionsMenu: Menu? = null

    private var mPrefs: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mPrefs = getSharedPreferences(C.PROJECT, Context.MODE_PRIVATE)
        CountModel.restoreState(mPrefs)
        CountModel.cleanState(Greeks.GREEKS)

        setContentView(R.layout.activity_counter)

        startAds()

        loadSongs()

        // The casts throw ClassCastException if either selector resource inflates to a different
        // drawable type.
        mLocked = ContextCompat.getDrawable(this, R.drawable.locked_selector) as StateListDrawable
        mUnlocked = ContextCompat.getDrawable(this, R.drawable.unlocked_selector) as StateListDrawable

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // With no stored project, the first letter is chosen.
        var project = if (CountModel.hasProject) CountModel.project else Greeks.GREEKS[0]
        // The letter is matched by linear search. If nothing matches, sProject keeps its current
        // value, which is 0 on first start or the last index used in this process, since it lives
        // in the companion.
        for (i in Greeks.GREEKS.indices) {
            if (project == Greeks.GREEKS[i]) {
                sProject = i
                break
            }
        }
        project = Greeks.GREEKS[sProject]
        // The letter shown is written back, so CountModel always has a project and a stored letter
        // outside the set is dropped.
        CountModel.project = project
        project_text.text = project
        project_text.contentDescription = project
        project_text.setOnClickListener { showProjects() }

        count.setOnClickListener { inc() }
        changeCount(0)

        lock_toggle.setOnClickListener { toggleLock(!sLocked) }
        // Each creation starts locked, whatever sLocked held before, which is why zero and
        // decrement are disabled below.
        sLocked = true // start locked
        lock_toggle.setImageDrawable(mLocked)
        lock_toggle.contentDescription = getString(R.string.unlock)
        // Unlocking is only possible when there is something to remove. For example, a count of 0
        // disables the toggle.
        lock_toggle.isEnabled = CountModel.count > 0

        zero_button.setOnClickListener { zero() }
        zero_button.isEnabled = false

        dec_button.setOnClickListener { dec() }
        dec_button.isEnabled = false
    }

    override fun onPause() {
        // Saving here means the count survives the activity being stopped or killed after it
        // leaves the foreground.
        mPrefs?.let { prefs -> CountModel.saveState(prefs) }
        ad_view.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ad_view.resume()
    }

    override fun onDestroy() {
        ad_view.destroy()
        Audio.destroy()
        super.onDestroy()
    }

    private fun startAds() {
        ad_view.loadAd(PublisherAdRequest.Builder().build())
    }

    private fun showProjects() {
        // Each item is titled with its letter and count, such as "Α: 3", and appended after the
        // inflated project_menu entries.
        val menu = PopupMenu(this, project_drop_pt)
        menu.inflate(R.menu.project_menu)
        val menuItems = menu.menu
        for (i in Greeks.GREEKS.indices) {
            val greek = Greeks.GREEKS[i]
            menuItems.add(greek + ": " + CountModel.getCount(greek))
        }

        menu.setOnMenuItemClickListener { item ->
            val project = item.title.toString()
            var found = false
            // The first character of the title recovers the letter. A title with no matching
            // letter returns false, leaving the click unhandled.
            val letter = project.substring(0, 1)
            val index = Greeks.GREEKS.indexOf(letter)
            if (index != -1) {
                changeProject(index)
                found = true
            }
            found
        }

        menu.show()
    }

    private fun changeProject(project: Int) {
        // Picking the letter already shown does nothing and plays no sound.
        if (sProject != project) {
            play(PROJ_CHANGE_SONG)
            unselectProject()
            selectProject(project)
        }
    }

    private fun unselectProject() {
        // This text is overwritten at once by changeCount(0) in selectProject.
        count.text = "0"
    }

    private fun selectProject(project: Int) {
        sProject = project
        val letter = Greeks.GREEKS[project]
        project_text.text = letter
        project_text.contentDescription = letter
        // The project is set before changeCount(0), so the refresh reads CountModel.count after
        // the switch. An unlocked counter is relocked on every switch.
        CountModel.project = letter
        if (!sLocked) {
            toggleLock(true)
        }
        changeCount(0)
    }

    private fun changeCount(delta: Int) {
        val newCount = CountModel.count + delta
        // Out-of-range results are refused and the count stays unchanged. For example, a count of
        // 5 with delta -6 gives -1, which is rejected and plays BAD_SONG; +1 at C.MAX_COUNT is
        // rejected the same way.
        if ((newCount >= 0) && (newCount <= C.MAX_COUNT)) {
            CountModel.count = newCount
            val content = newCount.toString()
            count.text = content
            count.contentDescription = content
            lock_toggle.isEnabled = (newCount > 0)
        } else {
            // overflow or underflow
            numberChangeFailed()
        }
    }

    private fun numberChangeFailed() {
        play(BAD_SONG)
    }

    private fun toggleLock(isLocked: Boolean) {
        sLocked = isLocked
        // Zero and decrement are usable only while unlocked.
        zero_button.isEnabled = !sLocked
        dec_button.isEnabled = !sLocked
        if (sLocked) {
            lock_toggle.setImageDrawable(mLocked)
            lock_toggle.contentDescription = getString(R.string.unlock)
            play(LOCK_SONG)
        } else {
            lock_toggle.setImageDrawable(mUnlocked)
            lock_toggle.contentDescription = getString(R.string.lock)
            play(UNLOCK_SONG)
        }
    }

    /** Note: when the button is pressed, the system may also play a sound. */
    private fun inc() {
        // The setting defaults to 0 when absent. The app plays its own sound only when system
        // click sounds are off, so each press is heard once.
        if (Settings.System.getInt(contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, 0) == 0) {
            play(INC_SONG)
        } // else the system plays its own click sound

        changeCount(+1)
        // Incrementing ends any unlocked session.
        if (!sLocked) {
            toggleLock(true)
        }
    }

    internal fun zero() {
        play(ZERO_SONG)
        // Passing the negated count always lands on exactly 0. For example, 7 with delta -7 gives
        // 0, which also disables the lock toggle.
        changeCount(-CountModel.count)
        toggleLock(true)
    }

    private fun dec() {
        play(DEC_SONG)
        changeCount(-1)
        // Reaching 0 relocks, matching the disabled toggle that changeCount sets at 0.
        if (CountModel.count == 0) {
            toggleLock(true)
        }
    }

    private fun play(song: Int) {
        // The mute flag silences every sound, including the failure sound.
        if (CountModel.muted) {
            return
        }
        Audio.playSong(song)
    }

    private fun loadSongs() {
        // m56 serves as a marker: if it is present, the whole set is assumed loaded.
        if (Audio.hasSong(R.raw.m56)) {
            return // already loaded
        }
        // run() executes on the calling thread, so every load completes synchronously inside
        // onCreate.
        Runnable {
            Audio.loadSong(this, R.raw.m56)
            Audio.loadSong(this, R.raw.m58)
            Audio.loadSong(this, R.raw.m61)
            Audio.loadSong(this, R.raw.m63)
            Audio.loadSong(this, R.raw.m66)
            Audio.loadSong(this, R.raw.m68)
            Audio.loadSong(this, R.raw.m70)
            Audio.loadSong(this, R.raw.m73)
            Audio.loadSong(this, R.raw.m75)
        }.run()
    }

    public override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        mPrefs?.let { prefs -> CountModel.saveState(prefs) }
    }

    public override fun onRestoreInstanceState(state: Bundle) {
        super.onRestoreInstanceState(state)
        // The state is reloaded from preferences rather than from the bundle.
        mPrefs?.let { prefs -> CountModel.restoreState(prefs) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_counter, menu)
        mOptionsMenu = menu
        updateMutedItems()
        return true
    }

    /** Show either the mute or the unmute item, matching the muted state. */
    private fun updateMutedItems() {
        val muted = CountModel.muted
        // The !! relies on onCreateOptionsMenu having stored the menu. Both callers run only after
        // the menu exists.
        mOptionsMenu!!.findItem(R.id.sound_unmute).isVisible = muted
        mOptionsMenu!!.findItem(R.id.sound_mute).isVisible = !muted
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.sound_mute -> CountModel.muted = true
            R.id.sound_unmute -> CountModel.muted = false
            else -> return super.onOptionsItemSelected(item)
        }
        // Only the mute and unmute items reach here, so the visible item always flips to match the
        // new state.
        updateMutedItems()
        return true
    }

    companion object {

        internal val TAG = "CounterActivity"

        /**
         * Each sound constant is a raw resource id that loadSongs loads before play uses it.
         */
        internal val PROJ_CHANGE_SONG = R.raw.m61

        internal val BAD_SONG = R.raw.m56

        internal val LOCK_SONG = R.raw.m73

        internal val UNLOCK_SONG = R.raw.m58

        internal val ZERO_SONG = R.raw.m68

        internal val DEC_SONG = R.raw.m66

        internal val INC_SONG = R.raw.m70

        /** Index of the currently selected project letter. */
        internal var sProject: Int = 0

        /** Whether the counter is locked. */
        internal var sLocked: Boolean = true
    }
}
