/*
 * Finds the video in a list that should play as the list scrolls. It walks the RecyclerView's
 * attached children in order and looks up a SmallCoverVideo by R.id.video_player in each one. Rows
 * without a player are skipped. The first player with more than half its height in view ends the
 * walk, so players below it are neither started nor paused. Every public entry point forwards to
 * playVisible.
 */
package com.renrorel.coterie.utils.scroll

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.utils.NetworkUtils
import com.renrorel.coterie.widget.video.SmallCoverVideo

/**
 * Plays the first list video that is more than half in view, when autoplay is allowed, and pauses
 * a playing one that has scrolled half out of view.
 */
class AutoPlayVideoHelper(private val adapter: RecyclerView.Adapter<*>) {

    fun playVisible(recyclerView: RecyclerView) {
        if (adapter.itemCount == 0) return
        for (i in 0 until recyclerView.childCount) {
            val player = recyclerView.getChildAt(i).findViewById<SmallCoverVideo>(R.id.video_player) ?: continue
            val visible = Rect().also { player.getLocalVisibleRect(it) }
            // A 400px player with 200px visible counts as out of view (200 <= 200), and is paused
            // only if it is playing.
            if (visible.height() <= player.height / 2) {
                if (player.currentState == STATE_PLAYING) player.onVideoPause()
            } else {
                // A player starts only if its own autoPlay flag is set, it is not already playing,
                // and the network allows autoplay. restoreSeekPosition runs before startPlayLogic.
                if (player.autoPlay && player.currentState != STATE_PLAYING && NetworkUtils.isAutoPlayAllowed()) {
                    player.restoreSeekPosition()
                    player.startPlayLogic()
                }
                // The walk ends at the first mostly visible player, even when that player is not
                // started.
                return
            }
        }
    }

    fun autoPlay(recyclerView: RecyclerView) = playVisible(recyclerView)

    fun play(recyclerView: RecyclerView) = playVisible(recyclerView)

    fun playVisibleVideo(recyclerView: RecyclerView) = playVisible(recyclerView)

    fun refreshPlayers(recyclerView: RecyclerView) = playVisible(recyclerView)

    fun onScroll(recyclerView: RecyclerView) = playVisible(recyclerView)

    fun onScrolled(recyclerView: RecyclerView) = playVisible(recyclerView)

    private companion object {
        /** GSYVideoPlayer's CURRENT_STATE_PLAYING. */
        const val STATE_PLAYING = 2
    }
}
