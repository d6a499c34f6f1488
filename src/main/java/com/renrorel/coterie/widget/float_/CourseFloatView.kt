/*
 * Runs a course lesson in a floating window that stays on screen outside the lesson page, with a
 * thumbnail, a circular progress ring, play/pause, close and a tap that goes back to the lesson
 * page. setPlayerView must be called before any click or detach, because every playback action
 * goes through the lateinit playerView. The player's progress callback keeps progressSeconds
 * current, and saveRecord uploads it with identifier and lessonId. When a lesson completes, the
 * view moves lessonId to the next lesson, fetches that lesson's detail, then fetches play auth and
 * restarts the player.
 */
package com.renrorel.coterie.widget.float_

import android.content.Context
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.course.UVWPlayerView
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import com.renrorel.coterie.ui.course.model.LessonDetailResponse
import com.renrorel.coterie.ui.course.viewModel.CourseRepository
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.audio.CircleProgressView
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e

import org.greenrobot.eventbus.Subscribe

/**
 * description: 课程进行中状态悬浮窗
 */
class CourseFloatView @JvmOverloads constructor(context: Context) : BaseFloatView(context) {

    /**
     * playNextLesson dereferences this and its lessons with !!, so both must be set before a
     * lesson finishes playing.
     */
    var mCourseDetail: CourseDetailResponse? = null
    var mLessonDetail: LessonDetailResponse? = null

    private val viewModel = CourseRepository()
    /**
     * Whole seconds, truncated from the player's millisecond progress, so 61500 becomes 61.
     */
    private var progressSeconds = 0
    private lateinit var playerView: UVWPlayerView
    /**
     * Tracks the play/pause icon state; togglePlay flips it and setPlayerView resyncs it from the
     * player.
     */
    var playing = true

    var courseId = ""
    var lessonId = ""
    var identifier = ""

    init {

        findViewById<FrameLayout>(ViewIds.floatActionLayout).setOnClickListener {
            togglePlay()
        }

        findViewById<FrameLayout>(ViewIds.floatCloseLayout).setOnClickListener {
            FloatWindowManager.getInstance().dismiss()
        }

        findViewById<AppCompatImageView>(ViewIds.float_user_thumb).setOnClickListener {
            val topActivity = MyApp.instance.topActivity.get() as? AppBaseActivity ?: return@setOnClickListener
            // Navigation runs in saveRecord's doFinally, so the window closes and the page opens
            // whether or not the upload succeeds.
            saveRecord {
                FloatWindowManager.getInstance().dismiss()
                CourseNavigator.navigateToLessonDetail(topActivity, identifier, courseId, lessonId)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // saveRecord pauses first if playing, so progress is stored before the player is released.
        saveRecord()
        playerView.pause()
        playerView.release()
    }

    fun setPlayerView(p: UVWPlayerView) {
        this.playerView = p
        p.videoOperatorView.setOnCompleteListener(::playNextLesson)
        p.videoOperatorView.setOnProgressChange {
            // With a duration of 120000 and progress of 30000, the ring shows 0.25 and
            // progressSeconds becomes 30.
            val d = p.videoOperatorView.mDuration.toFloat()
            val progress = it.toFloat()
            LogUtils.log("p:$progress" + "d:$d" + "p:${progress / d}")
            findViewById<CircleProgressView>(ViewIds.float_progress).setProgress(progress / d)
            progressSeconds = (progress / 1000f).toInt()
        }
        playing = playerView.videoOperatorView.isPlaying()
        updateViews()
    }

    private fun updateViews() {
        // Adds a size suffix to the thumbnail URL; when there is no URL, only the placeholder is
        // shown.
        GlideLoader.with(findViewById<AppCompatImageView>(ViewIds.float_user_thumb))
                .load(mLessonDetail?.thumbUrl?.let { it + CoterieTextUtils.buildOssSizeSuffix(findViewById<AppCompatImageView>(ViewIds.float_user_thumb)) }).transform(e())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(findViewById<AppCompatImageView>(ViewIds.float_user_thumb))

        if (playing) {
            findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_pause)
        } else {
            findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_play)
        }
    }

    private fun togglePlay() {
        if (playing) {
            playerView.pause()
            findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_play)
        } else {
            findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_pause)
            playerView.start()
        }
        playing = !playing
    }

    private fun playNextLesson() {
        // indexOfFirst gives -1 when lessonId is not in the list, and a null course gives 0; both
        // cases fall back to index 0.
        val lessonPosition = mCourseDetail?.lessons?.indexOfFirst { it.lessonId == lessonId }
                ?: 0
        val curIndex = if (lessonPosition >= 0) lessonPosition else 0

        // With 3 lessons, index 1 advances to the lesson at index 2, while index 2 is last and
        // records progress 0.
        if (curIndex < mCourseDetail!!.lessons!!.size - 1) {
            LogUtils.log("不是最后一个，去刷新 lessonId:" + lessonId)
            lessonId = mCourseDetail!!.lessons!![curIndex + 1].lessonId
            refreshLesson()
        } else if (curIndex >= mCourseDetail!!.lessons!!.size - 1) {
            progressSeconds = 0
            saveRecord()
        } else {
            if (!mCourseDetail!!.isBuy && mCourseDetail!!.lessons!![curIndex + 1].auditionStatus != 1) {
                progressSeconds = 0
                saveRecord()
            }
        }
    }

    // Pauses playback if it is playing, then uploads the current progress; the callback runs through the request chain.
    private fun saveRecord(function: (() -> Unit)? = {}) {
        // togglePlay both pauses the player and sets playing to false, so the icon matches.
        if (playing) togglePlay()
        // Errors are swallowed, and the subscription is kept in disposableList.
        disposableList.add(viewModel.recordProgress(identifier, lessonId, progressSeconds)
                .doFinally { function?.invoke() }
                .subscribe({ }, { }))
    }

    private fun refreshLesson() {
        LogUtils.log("refresh lessonId:" + lessonId + " canPlay():" + canPlay())
        disposableList.add(viewModel.getLessonDetail(identifier, lessonId)
                .subscribe({
                    mLessonDetail = it
                    updateViews()
                    // When the lesson cannot be played, togglePlay flips the state, which pauses
                    // playback if it is still marked as playing.
                    if (canPlay()) getVideoAuth()
                    else {
                        togglePlay()
                    }
                }, { }))
    }

    private fun getVideoAuth() {
        // mLessonDetail was set by refreshLesson just before this call; the returned playAuth and
        // the videoId feed the player before it starts.
        disposableList.add(viewModel.getCoursePlay(identifier, courseId, mLessonDetail!!.videoId.orEmpty(), lessonId).subscribe({
            playerView.setVideoAuth(UVWPlayerView.Companion.VideoUrlData(mLessonDetail?.videoId ?: "", it.playAuth))
            playerView.start()
        }, { }))
    }

    /**
     * True only for a bought course or a lesson with auditionStatus 1; missing details give false.
     */
    private fun canPlay(): Boolean = (mCourseDetail?.isBuy == true) || mLessonDetail?.auditionStatus == 1

    @Subscribe
    fun emmm(type: Int) {

    }
}
