// Stand-in for GSYVideoPlayer (not served): the one media "player" that the player views share.
// It decodes nothing: prepare answers prepared at once (posted), and it keeps the mute flag, the
// position last sought and which player view it serves.
package com.shuyu.gsyvideoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.shuyu.gsyvideoplayer.listener.MediaPlayerListener;
import java.io.File;
import java.util.Map;

public class GSYVideoManager {
    private static GSYVideoManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaPlayerListener listener;
    private boolean needMute;
    private String playTag = "";
    private int playPosition = -22;
    private long currentPosition;

    public static synchronized GSYVideoManager instance() {
        if (instance == null) {
            instance = new GSYVideoManager();
        }
        return instance;
    }

    /** Pauses the player view being served. */
    public static void onPause() {
        MediaPlayerListener listener = instance().listener;
        if (listener != null) {
            listener.onVideoPause();
        }
    }

    /** Ends the player view being served and forgets it. */
    public static void releaseAllVideos() {
        GSYVideoManager manager = instance();
        MediaPlayerListener listener = manager.listener;
        manager.listener = null;
        manager.currentPosition = 0;
        manager.playPosition = -22;
        if (listener != null) {
            listener.onCompletion();
        }
    }

    /** No player goes to a full-screen window here, so there is none to come back from. */
    public static boolean backFromWindowFull(Context context) {
        return false;
    }

    public void prepare(String url, Map<String, String> headers, boolean looping, float speed, boolean cache, File cachePath) {
        this.currentPosition = 0;
        final MediaPlayerListener target = listener;
        main.post(() -> {
            if (target != null && target == listener) {
                target.onPrepared();
            }
        });
    }

    public MediaPlayerListener listener() {
        return listener;
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setNeedMute(boolean needMute) {
        this.needMute = needMute;
    }

    public boolean isNeedMute() {
        return needMute;
    }

    public void setPlayTag(String playTag) {
        this.playTag = playTag;
    }

    public String getPlayTag() {
        return playTag;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public void seekTo(long position) {
        currentPosition = position;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }
}
