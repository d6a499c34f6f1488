// Stand-in for GSYVideoPlayer (not served): the player's callbacks, under their minified names:
// a = prepared, b = about to prepare; each gets the url, then the title and the player.
package com.shuyu.gsyvideoplayer.c;

public class b {
    public void a(String url, Object... objects) {
    }

    public void b(String url, Object... objects) {
    }
}
