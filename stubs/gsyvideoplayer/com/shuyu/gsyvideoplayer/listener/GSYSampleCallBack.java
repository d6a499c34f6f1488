// Stand-in for GSYVideoPlayer (not served): the plain name of the player callbacks (c.b).
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack extends com.shuyu.gsyvideoplayer.c.b {
}
