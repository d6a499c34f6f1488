// Stand-in for GSYVideoPlayer (not served): what the shared manager tells the player it serves.
package com.shuyu.gsyvideoplayer.listener;

public interface MediaPlayerListener {
    void onPrepared();

    void onCompletion();

    void onVideoPause();
}
