// Stand-in for GSYVideoPlayer (not served): the player view that widget/video/* subclass. It
// plays nothing: it keeps the url and state, lets the shared GSYVideoManager "prepare" (at once),
// and moves through the states normal, preparing, playing and paused, showing each with its
// controls. A subclass gives its own layout (getLayoutId), whose views are found by the ids that
// the app's layouts use; without one, the view builds plain controls in code.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.MediaPlayerListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StandardGSYVideoPlayer extends FrameLayout
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayerListener {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    /** -1 until the first state is set. */
    protected int mCurrentState = -1;
    protected int mBackUpPlayingBufferState = -1;
    protected int mPlayPosition = -22;
    protected String mPlayTag = "";
    protected String mUrl;
    protected String mOriginUrl;
    protected String mTitle = "";
    protected Map<String, String> mMapHeadData;
    protected boolean mLooping;
    protected boolean mCache;
    protected File mCachePath;
    protected float mSpeed = 1f;
    protected long mSeekOnStart = -1;
    protected AudioManager mAudioManager;
    protected AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;
    protected GSYSampleCallBack mVideoAllCallBack;
    /** Settings kept for the owner: this stand-in has no audio focus, full screen or touch gestures to apply them to. */
    protected boolean mReleaseWhenLossAudio = true;
    protected boolean mAutoFullWithSize;
    protected boolean mIsTouchWiget = true;

    protected ViewGroup mTextureViewContainer;
    protected View mThumbImageViewLayout;
    protected View mStartButton;
    protected View mLoadingProgressBar;
    protected ProgressBar mBottomProgressBar;
    protected SeekBar mProgressBar;
    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;
    protected View mLockScreen;
    protected TextView mTitleTextView;
    protected ImageView mBackButton;
    protected ImageView mFullscreenButton;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /** The subclass's layout, or 0 for the plain controls. */
    public int getLayoutId() {
        // Gives 0 in this stub, so a player whose subclass gives no layout gets controls built in
        // code, unlike the library, which returns its own standard player layout.
        return 0;
    }

    protected void init(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (getLayoutId() != 0) {
            View.inflate(context, getLayoutId(), this);
        } else {
            buildControls(context);
        }
        mTextureViewContainer = find("surface_container", mTextureViewContainer, new FrameLayout(context));
        mThumbImageViewLayout = find("thumb", mThumbImageViewLayout, new FrameLayout(context));
        mStartButton = find("start", mStartButton, new ImageView(context));
        mLoadingProgressBar = find("loading", mLoadingProgressBar, new ProgressBar(context));
        mBottomProgressBar = find("bottom_progressbar", mBottomProgressBar, new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal));
        mProgressBar = find("progress", mProgressBar, new SeekBar(context));
        mBackButton = find("back", mBackButton, new ImageView(context));
        mTopContainer = found(mTopContainer, new LinearLayout(context));
        mBottomContainer = found(mBottomContainer, new LinearLayout(context));
        mLockScreen = found(mLockScreen, new ImageView(context));
        mTitleTextView = found(mTitleTextView, new TextView(context));
        mFullscreenButton = found(mFullscreenButton, new ImageView(context));

        mStartButton.setOnClickListener(this);
        mTextureViewContainer.setOnClickListener(this);
        mThumbImageViewLayout.setOnClickListener(this);
        mProgressBar.setOnSeekBarChangeListener(this);
    }

    /** The view of the layout with the app's id [name], else the built one, else [fallback] (not shown). */
    @SuppressWarnings("unchecked")
    private <T extends View> T find(String name, T built, T fallback) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        View view = id != 0 ? findViewById(id) : null;
        return view != null ? (T) view : found(built, fallback);
    }

    private <T extends View> T found(T built, T fallback) {
        return built != null ? built : fallback;
    }

    private void buildControls(Context context) {
        setBackgroundColor(Color.BLACK);
        mTextureViewContainer = new FrameLayout(context);
        addView(mTextureViewContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mThumbImageViewLayout = new FrameLayout(context);
        addView(mThumbImageViewLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        mBackButton = new ImageView(context);
        mBackButton.setImageResource(android.R.drawable.ic_menu_revert);
        top.addView(mBackButton);
        mTitleTextView = new TextView(context);
        mTitleTextView.setTextColor(Color.WHITE);
        top.addView(mTitleTextView);
        mTopContainer = top;
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        ImageView start = new ImageView(context);
        start.setImageResource(android.R.drawable.ic_media_play);
        mStartButton = start;
        bottom.addView(start);
        mProgressBar = new SeekBar(context);
        bottom.addView(mProgressBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mFullscreenButton = new ImageView(context);
        mFullscreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        bottom.addView(mFullscreenButton);
        mBottomContainer = bottom;
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mBottomProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mBottomProgressBar.setVisibility(View.GONE);
        addView(mBottomProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mLoadingProgressBar = new ProgressBar(context);
        mLoadingProgressBar.setVisibility(View.GONE);
        addView(mLoadingProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        return setUpLazy(url, cacheWithPlay, null, null, title);
    }

    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, Map<String, String> mapHeadData, String title) {
        return setUpLazy(url, cacheWithPlay, cachePath, mapHeadData, title);
    }

    public boolean setUpLazy(String url, boolean cacheWithPlay, File cachePath, Map<String, String> mapHeadData, String title) {
        mUrl = url;
        mOriginUrl = url;
        mCache = cacheWithPlay;
        mCachePath = cachePath;
        mMapHeadData = mapHeadData;
        mTitle = title != null ? title : "";
        mTitleTextView.setText(mTitle);
        setStateAndUi(CURRENT_STATE_NORMAL);
        return true;
    }

    public void setVideoAllCallBack(GSYSampleCallBack callBack) {
        mVideoAllCallBack = callBack;
    }

    public void startPlayLogic() {
        startPrepare();
    }

    /**
     * This stub requests no audio focus before preparing, unlike the library, which asks the
     * AudioManager for focus here, so the focus listener and mReleaseWhenLossAudio never take
     * effect.
     */
    protected void startPrepare() {
        GSYVideoManager manager = getGsyVideoManager();
        if (manager.listener() != null && manager.listener() != this) {
            manager.listener().onCompletion();
        }
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onStartPrepared(mOriginUrl, mTitle, this);
        }
        manager.setListener(this);
        manager.setPlayTag(mPlayTag);
        manager.setPlayPosition(mPlayPosition);
        mBackUpPlayingBufferState = -1;
        manager.prepare(mUrl, mMapHeadData == null ? new HashMap<>() : mMapHeadData, mLooping, mSpeed, mCache, mCachePath);
        setStateAndUi(CURRENT_STATE_PREPAREING);
    }

    @Override
    public void onPrepared() {
        if (mCurrentState != CURRENT_STATE_PREPAREING) return;
        if (mSeekOnStart > 0) {
            getGsyVideoManager().seekTo(mSeekOnStart);
            mSeekOnStart = -1;
        }
        setStateAndUi(CURRENT_STATE_PLAYING);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPrepared(mOriginUrl, mTitle, this);
        }
    }

    @Override
    public void onCompletion() {
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    @Override
    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PREPAREING) {
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    public void seekTo(long position) {
        if (getGsyVideoManager().listener() == this) {
            getGsyVideoManager().seekTo(position);
        }
    }

    /**
     * This stub only keeps the speed for the next prepare, unlike the library, which also applies
     * it to the media that is already playing.
     */
    public void setSpeedPlaying(float speed, boolean soundTouch) {
        mSpeed = speed;
    }

    protected void clickStartIcon() {
        switch (mCurrentState) {
            case CURRENT_STATE_PLAYING:
                onVideoPause();
                break;
            case CURRENT_STATE_PAUSE:
                onVideoResume();
                break;
            case CURRENT_STATE_PREPAREING:
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                break;
            default:
                startPlayLogic();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mStartButton) {
            clickStartIcon();
        } else if (v == mTextureViewContainer || v == mThumbImageViewLayout) {
            onClickUiToggle();
        }
    }

    /** Shows the controls, or hides them when they show. */
    protected void onClickUiToggle() {
        if (mBottomContainer.getVisibility() == View.VISIBLE) {
            if (mCurrentState == CURRENT_STATE_PLAYING) changeUiToClear();
            else hideAllWidget();
        } else {
            setViewShowState(mTopContainer, View.VISIBLE);
            setViewShowState(mBottomContainer, View.VISIBLE);
            setViewShowState(mStartButton, View.VISIBLE);
            setViewShowState(mBottomProgressBar, View.INVISIBLE);
        }
    }

    protected void setStateAndUi(int state) {
        mCurrentState = state;
        switch (state) {
            case CURRENT_STATE_NORMAL:
                changeUiToNormal();
                break;
            case CURRENT_STATE_PREPAREING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING:
                changeUiToPlayingShow();
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
            case CURRENT_STATE_PAUSE:
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                changeUiToCompleteShow();
                break;
            case CURRENT_STATE_ERROR:
                changeUiToError();
                break;
        }
    }

    protected void changeUiToNormal() {
        showControls(View.VISIBLE, View.INVISIBLE, View.VISIBLE);
        updateStartImage();
    }

    protected void changeUiToPreparingShow() {
        showControls(View.INVISIBLE, View.VISIBLE, View.VISIBLE);
    }

    protected void changeUiToPlayingShow() {
        showControls(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
        updateStartImage();
    }

    protected void changeUiToPauseShow() {
        showControls(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
        updateStartImage();
    }

    protected void changeUiToPlayingBufferingShow() {
        showControls(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
    }

    protected void changeUiToCompleteShow() {
        showControls(View.VISIBLE, View.INVISIBLE, View.VISIBLE);
        updateStartImage();
    }

    protected void changeUiToError() {
        showControls(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
        updateStartImage();
    }

    private void showControls(int start, int loading, int thumb) {
        setViewShowState(mTopContainer, View.VISIBLE);
        setViewShowState(mBottomContainer, View.VISIBLE);
        setViewShowState(mStartButton, start);
        setViewShowState(mLoadingProgressBar, loading);
        setViewShowState(mThumbImageViewLayout, thumb);
        setViewShowState(mBottomProgressBar, View.INVISIBLE);
    }

    /** Hides the controls while playing, leaving the bottom progress bar. */
    protected void changeUiToClear() {
        hideAllWidget();
    }

    protected void hideAllWidget() {
        setViewShowState(mTopContainer, View.INVISIBLE);
        setViewShowState(mBottomContainer, View.INVISIBLE);
        setViewShowState(mStartButton, View.INVISIBLE);
        setViewShowState(mBottomProgressBar, View.VISIBLE);
    }

    protected void updateStartImage() {
        if (mStartButton instanceof ImageView) {
            ((ImageView) mStartButton).setImageResource(mCurrentState == CURRENT_STATE_PLAYING
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    protected void setProgressAndTime(int progress, int secProgress, int currentTime, int totalTime, boolean forceChange) {
        mProgressBar.setProgress(progress);
        mBottomProgressBar.setProgress(progress);
        if (secProgress > 0) {
            mProgressBar.setSecondaryProgress(secProgress);
            mBottomProgressBar.setSecondaryProgress(secProgress);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * This stub only copies the bar's position to both bars, unlike the library, which seeks the
     * media to the same share of its duration that the progress gives.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setProgressAndTime(seekBar.getProgress(), seekBar.getSecondaryProgress(), 0, 0, true);
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void setPlayTag(String playTag) {
        mPlayTag = playTag;
    }

    public void setPlayPosition(int playPosition) {
        mPlayPosition = playPosition;
    }

    public void setReleaseWhenLossAudio(boolean releaseWhenLossAudio) {
        mReleaseWhenLossAudio = releaseWhenLossAudio;
    }

    public void setAutoFullWithSize(boolean autoFullWithSize) {
        mAutoFullWithSize = autoFullWithSize;
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    public int getPlayPosition() {
        return mPlayPosition;
    }

    public void setSeekOnStart(long seekOnStart) {
        mSeekOnStart = seekOnStart;
    }

    public long getSeekOnStart() {
        return mSeekOnStart;
    }

    public GSYVideoManager getGsyVideoManager() {
        return GSYVideoManager.instance();
    }

    /** The activity the view is in (its context, unwrapped). */
    public Context getActivityContext() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? context : getContext();
    }

    public View getStartButton() {
        return mStartButton;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }
}
