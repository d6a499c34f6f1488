// Stand-in for GSYVideoPlayer (not served): the player's callbacks; each gets the url, then the
// title and the player.
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack {
    public void onPrepared(String url, Object... objects) {
    }

    public void onStartPrepared(String url, Object... objects) {
    }
}
