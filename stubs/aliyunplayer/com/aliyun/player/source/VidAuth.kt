// Stand-in for the Aliyun player SDK (not served): a video given by its id and play token.
package com.aliyun.player.source

class VidAuth {
    internal var vid: String? = null
        private set
    internal var playAuth: String? = null
        private set

    fun setVid(vid: String?) {
        this.vid = vid
    }

    fun setPlayAuth(playAuth: String?) {
        this.playAuth = playAuth
    }
}
