/*
 * Registered as the player's seek-complete listener; its handler does nothing.
 */
package com.renrorel.coterie.widget.video

import com.aliyun.player.IPlayer

internal object SeekCompleteListener : IPlayer.OnSeekCompleteListener {
    override fun onSeekComplete() {
    }
}
