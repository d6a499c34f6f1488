// Stand-in for GSYVideoPlayer (not served): the minified GSYVideoManager statics, b() =
// releaseAllVideos and c() = onPause.
package com.shuyu.gsyvideoplayer;

public class c_2 {
    public static void b() {
        GSYVideoManager.releaseAllVideos();
    }

    public static void c() {
        GSYVideoManager.onPause();
    }
}
