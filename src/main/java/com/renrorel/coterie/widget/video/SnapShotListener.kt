/*
 * Registered as the player's snapshot listener; its handler ignores every bitmap.
 */
package com.renrorel.coterie.widget.video

import android.graphics.Bitmap

import com.aliyun.player.IPlayer

internal object SnapShotListener : IPlayer.OnSnapShotListener {
    override fun onSnapShot(bitmap: Bitmap, width: Int, height: Int) {
    }
}
