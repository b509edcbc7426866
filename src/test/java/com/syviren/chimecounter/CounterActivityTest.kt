package com.syviren.chimecounter

import android.media.MediaPlayer
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.ads.doubleclick.PublisherAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CounterActivityTest {

    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        // CountModel, Audio and the activity's companion outlive each test.
        CountModel.cleanState(arrayOf())
        CountModel.project = ""
        CountModel.muted = false
        Audio.destroy()
        CounterActivity.sProject = 0
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(250, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    private fun start(): CounterActivity {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(CounterActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(CounterActivity::class.java, launch).setup().get()
    }

    @Test
    fun startShowsAlphaLockedWithItsCount() {
        val activity = start()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("ChimeCounter", toolbar.title)
        assertEquals("\u0391", activity.findViewById<ElasticTextView>(R.id.project_text).text)
        assertEquals("0", activity.findViewById<ElasticTextView>(R.id.count).text)
        val lock = activity.findViewById<ImageButton>(R.id.lock_toggle)
        assertEquals("Unlock", lock.contentDescription)
        assertFalse(lock.isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.zero_button).isEnabled)
        assertFalse(activity.findViewById<Button>(R.id.dec_button).isEnabled)
        assertTrue(activity.findViewById<View>(R.id.ad_view) is PublisherAdView)
        assertEquals(9, players.size)
    }
}
