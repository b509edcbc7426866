/*
 * Keeps one MediaPlayer per resource id in a map guarded by the object's own lock. loadSong must
 * run before playSong can find a player, and destroy releases and forgets them all. Muting only
 * makes playSong skip playback.
 */
package com.syviren.chimecounter

import android.content.Context
import android.media.MediaPlayer

object Audio {
    private val lock = this // Locks on the object itself
    private val players = HashMap<Int, MediaPlayer>()
    private var muted = false

    fun loadSong(context: Context, rid: Int) {
        synchronized(lock) {
            players[rid] = MediaPlayer.create(context, rid)
        }
    }

    fun hasSong(rid: Int): Boolean {
        return players.containsKey(rid)
    }

    fun playSong(rid: Int) {
        if (muted) return // Do nothing
        synchronized(lock) {
            // An id that was never loaded, or was dropped by destroy, plays nothing.
            val player = players[rid] ?: return
            // Restart a song that is already playing instead of starting it again
            if (player.isPlaying)
                player.seekTo(0)
            else
                player.start()
        }
    }

    fun destroy() {
        synchronized(lock) {
            // After clearing, songs must be loaded again before they can play.
            for (x in players) x.value.release()
            players.clear()
        }
    }

    fun mute(shouldMute: Boolean) {
        muted = shouldMute
    }
}
