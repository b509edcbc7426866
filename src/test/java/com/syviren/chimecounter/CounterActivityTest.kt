/*
 * Drives CounterActivity through Robolectric and checks what each tap shows and which chimes it
 * starts. The create listener catches every MediaPlayer in players. chimes pauses whatever is
 * already playing, runs an action, then reports the raw resource ids of the players left playing,
 * so only that action's sounds count. setUp resets CountModel, Audio and the activity's companion
 * before each test, because they keep state between tests; each test then builds a fresh activity
 * from the launcher intent.
 */
package com.syviren.chimecounter

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.doubleclick.PublisherAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class CounterActivityTest {

    private val players = ArrayList<MediaPlayer>()

    private lateinit var launch: Intent

    @Before
    fun setUp() {
        // CountModel, Audio and the activity's companion outlive each test.
        resetCountModel()
        Audio.destroy()
        CounterActivity.sProject = 0
        // Every media source gets a 250 ms length and no preparation delay, so a chime can start
        // playing at once and also reach its end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(250, 0) }
        // Collecting each new player is what lets tests count the loaded chimes and find one by
        // its source.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val context = RuntimeEnvironment.getApplication()
        // The intent comes from the package manager, so the first test can also check that the
        // launcher entry names CounterActivity.
        launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    }

    /**
     * setup() takes the activity through create, start and resume. Returning the controller lets a
     * test pause, stop and destroy the activity later.
     */
    private fun controller(): ActivityController<CounterActivity> =
        Robolectric.buildActivity(CounterActivity::class.java, launch).setup()

    private fun start(): CounterActivity = controller().get()

    private fun CounterActivity.tap(id: Int) = findViewById<View>(id).performClick()

    private fun CounterActivity.text(id: Int) = findViewById<ElasticTextView>(id).text.toString()

    private fun CounterActivity.lock() = findViewById<ImageButton>(R.id.lock_toggle)

    private fun CounterActivity.canZeroAndDec() =
        findViewById<Button>(R.id.zero_button).isEnabled && findViewById<Button>(R.id.dec_button).isEnabled

    /** The chimes that the action starts, once those that play already are paused. */
    private fun chimes(action: () -> Unit): Set<Int> {
        // Pausing first means a chime still sounding from an earlier tap is not counted again.
        players.filter { it.isPlaying }.forEach { it.pause() }
        action()
        return players.filter { it.isPlaying }.map { shadowOf(it).sourceResId }.toSet()
    }

    private fun CounterActivity.countTo(n: Int) = repeat(n) { tap(R.id.count) }

    /**
     * createdFromResId gives the drawable resource the lock button shows, which tells
     * locked_selector from unlocked_selector.
     */
    private fun CounterActivity.lockImage() = shadowOf(lock().drawable).createdFromResId

    @Test
    fun startShowsAlphaLockedWithItsCount() {
        assertEquals(CounterActivity::class.java.name, launch.component!!.className)
        val activity = start()
        assertEquals("ChimeCounter", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("\u0391", activity.text(R.id.project_text))
        assertEquals("0", activity.text(R.id.count))
        assertEquals(R.drawable.locked_selector, activity.lockImage())
        assertEquals("Unlock", activity.lock().contentDescription)
        // At zero the lock is disabled as well as locked, so zero and decrement cannot be reached.
        assertFalse(activity.lock().isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.zero_button).isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.dec_button).isEnabled)
        assertTrue(activity.findViewById<View>(R.id.ad_view) is PublisherAdView)
        // Starting creates nine players; the chimes test later checks that a second activity adds
        // none.
        assertEquals(9, players.size)
    }

    @Test
    fun countUpAddsOneWithItsChimeAndRelocks() {
        val activity = start()
        // A locked count tap plays m70. An unlocked one plays m70 together with m73 and relocks,
        // disabling zero and decrement again.
        assertEquals(setOf(R.raw.m70), chimes { activity.tap(R.id.count) })
        assertEquals("1", activity.text(R.id.count))
        assertTrue(activity.lock().isEnabled)
        activity.tap(R.id.lock_toggle)
        assertEquals(setOf(R.raw.m70, R.raw.m73), chimes { activity.tap(R.id.count) })
        assertEquals("2", activity.text(R.id.count))
        assertEquals(R.drawable.locked_selector, activity.lockImage())
        assertFalse(activity.canZeroAndDec())
    }

    @Test
    fun countUpLeavesTheChimeToTheSystemWhenTouchSoundsAreOn() {
        val activity = start()
        // With system touch sounds on, the tap plays no chime of its own but still counts.
        Settings.System.putInt(activity.contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, 1)
        assertEquals(emptySet<Int>(), chimes { activity.tap(R.id.count) })
        assertEquals("1", activity.text(R.id.count))
    }

    @Test
    fun countUpStopsAtTheMaximumWithTheBadChime() {
        val activity = start()
        // C.MAX_COUNT taps reach the limit that 999 shows. One more tap leaves the count there and
        // plays m56 beside the usual m70.
        activity.countTo(C.MAX_COUNT)
        assertEquals(setOf(R.raw.m70, R.raw.m56), chimes { activity.tap(R.id.count) })
        assertEquals("999", activity.text(R.id.count))
    }

    @Test
    fun lockSwapsImageDescriptionAndButtons() {
        val activity = start()
        activity.countTo(1)
        // Unlocking plays m58 and locking plays m73. Each toggle swaps the selector image, and the
        // content description names the next action.
        assertEquals(setOf(R.raw.m58), chimes { activity.tap(R.id.lock_toggle) })
        assertEquals(R.drawable.unlocked_selector, activity.lockImage())
        assertEquals("Lock", activity.lock().contentDescription)
        assertTrue(activity.canZeroAndDec())
        assertEquals(setOf(R.raw.m73), chimes { activity.tap(R.id.lock_toggle) })
        assertEquals(R.drawable.locked_selector, activity.lockImage())
        assertEquals("Unlock", activity.lock().contentDescription)
        assertFalse(activity.canZeroAndDec())
    }

    @Test
    fun countDownTakesOneOffAndRelocksAtZero() {
        val activity = start()
        activity.countTo(2)
        activity.tap(R.id.lock_toggle)
        // Decrement plays m66. Reaching zero relocks, and it also disables the lock as at start.
        assertEquals(setOf(R.raw.m66), chimes { activity.tap(R.id.dec_button) })
        assertEquals("1", activity.text(R.id.count))
        assertTrue(activity.canZeroAndDec())
        activity.tap(R.id.dec_button)
        assertEquals("0", activity.text(R.id.count))
        assertFalse(activity.canZeroAndDec())
        assertFalse(activity.lock().isEnabled)
    }

    @Test
    fun zeroClearsTheCountAndRelocks() {
        val activity = start()
        activity.countTo(5)
        activity.tap(R.id.lock_toggle)
        // Zero plays m68 together with m73, the same chime that relocking plays.
        assertEquals(setOf(R.raw.m68, R.raw.m73), chimes { activity.tap(R.id.zero_button) })
        assertEquals("0", activity.text(R.id.count))
        assertFalse(activity.canZeroAndDec())
        assertEquals(R.drawable.locked_selector, activity.lockImage())
    }

    private fun CounterActivity.openLetters(): PopupMenu {
        // Tapping the letter opens a popup, and ShadowPopupMenu returns the latest popup shown.
        tap(R.id.project_text)
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    private fun PopupMenu.pick(index: Int) =
        shadowOf(this).onMenuItemClickListener.onMenuItemClick(menu.getItem(index))

    @Test
    fun choosingALetterShowsItsOwnCountAndRelocks() {
        val activity = start()
        activity.countTo(3)
        activity.tap(R.id.lock_toggle)
        val letters = activity.openLetters()
        // The menu lists all 24 letters from Alpha to Omega, each titled with its letter and its
        // count.
        assertEquals(24, letters.menu.size())
        assertEquals("\u0391: 3", letters.menu.getItem(0).title.toString())
        assertEquals("\u03A9: 0", letters.menu.getItem(23).title.toString())
        // The letter change plays m61, possibly among other chimes. Each letter keeps its own
        // count, as Alpha's 3 returning later shows.
        assertTrue(chimes { letters.pick(1) }.contains(R.raw.m61))
        assertEquals("\u0392", activity.text(R.id.project_text))
        assertEquals("0", activity.text(R.id.count))
        assertFalse(activity.canZeroAndDec())
        activity.countTo(2)
        activity.openLetters().pick(0)
        assertEquals("3", activity.text(R.id.count))
        assertEquals("\u0392: 2", activity.openLetters().menu.getItem(1).title.toString())
    }

    @Test
    fun choosingTheCurrentLetterDoesNothing() {
        val activity = start()
        activity.countTo(4)
        // Picking the letter already shown plays nothing and keeps the count.
        assertEquals(emptySet<Int>(), chimes { activity.openLetters().pick(0) })
        assertEquals("4", activity.text(R.id.count))
    }

    @Test
    fun muteSilencesEveryChimeUntilUnmuted() {
        val activity = start()
        // Running pending main-thread work first puts the toolbar menu in place before its items
        // are checked.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.sound_mute).isVisible)
        assertFalse(menu.findItem(R.id.sound_unmute).isVisible)
        // Only one of mute and unmute is visible, and choosing it swaps them. While muted, neither
        // a count tap nor an unlock plays anything.
        menu.performIdentifierAction(R.id.sound_mute, 0)
        assertFalse(menu.findItem(R.id.sound_mute).isVisible)
        assertTrue(menu.findItem(R.id.sound_unmute).isVisible)
        assertEquals(emptySet<Int>(), chimes { activity.tap(R.id.count); activity.tap(R.id.lock_toggle) })
        menu.performIdentifierAction(R.id.sound_unmute, 0)
        assertTrue(menu.findItem(R.id.sound_mute).isVisible)
        assertEquals(setOf(R.raw.m70, R.raw.m73), chimes { activity.tap(R.id.count) })
    }

    @Test
    fun countsLetterAndMuteComeBackAfterPause() {
        val first = controller()
        first.get().countTo(2)
        first.get().openLetters().pick(2)
        first.get().countTo(1)
        // Mute is set on the model directly. Pausing writes the letter, counts and mute flag to
        // preferences, so after a reset a new activity reads them back.
        CountModel.muted = true
        first.pause().stop().destroy()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(C.PROJECT, Context.MODE_PRIVATE)
        // Gamma was picked at index 2, and it is the stored letter.
        assertEquals("\u0393", prefs.getString(C.PROJECT + ".project", null))

        resetCountModel()
        val second = start()
        assertEquals("\u0393", second.text(R.id.project_text))
        assertEquals("1", second.text(R.id.count))
        assertEquals(2, CountModel.getCount("\u0391"))
        assertTrue(CountModel.muted)
    }

    @Test
    fun aStoredLetterOutsideTheGreekSetIsDropped() {
        // Z is outside the Greek set, so its count of 7 is dropped. The activity falls back to
        // Alpha with its stored 3, and Alpha keeps counting from there.
        RuntimeEnvironment.getApplication().getSharedPreferences(C.PROJECT, Context.MODE_PRIVATE).edit()
            .putString(C.PROJECT + ".project", "Z")
            .putString(C.PROJECT + ".keysKey", "Z;\u0391")
            .putString(C.PROJECT + ".valuesKey", "7;3")
            .commit()
        val activity = start()
        assertEquals(0, CountModel.getCount("Z"))
        assertEquals("\u0391", activity.text(R.id.project_text))
        assertEquals("3", activity.text(R.id.count))
        activity.tap(R.id.count)
        assertEquals(4, CountModel.getCount("\u0391"))
    }

    @Test
    fun chimesLoadOnceRestartWhenPlayingAndStopOnDestroy() {
        val first = controller()
        start()
        assertEquals(9, players.size)
        // After 100 ms the chime has moved forward. Playing it again while it plays starts it over
        // from position 0.
        Audio.playSong(R.raw.m75)
        val chime = players.single { shadowOf(it).sourceResId == R.raw.m75 }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertTrue(chime.currentPosition > 0)
        Audio.playSong(R.raw.m75)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(chime.isPlaying)
        assertEquals(0, chime.currentPosition)

        // Destroying the first activity releases the chimes shared through Audio: the player
        // reaches END and m75 is gone, though the second activity was never destroyed.
        first.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(chime).state)
        assertFalse(Audio.hasSong(R.raw.m75))
        Audio.playSong(R.raw.m75) // nothing is left to play, and nothing throws

    }
}
