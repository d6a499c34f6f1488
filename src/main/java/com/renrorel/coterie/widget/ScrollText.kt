/*
 * Switches between the likeCount and likeDefault views from the inflated layout. animateLike and
 * animateUnlike put the new text and color on the incoming view and record in scrollEnd when the
 * slide finishes. They then either run a pair of translate-and-fade sets or, with duration 0, swap
 * visibility at once, and liked records the direction. setLikeState is the instant path, and
 * isScrolling compares scrollEnd with the uptime clock.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.setVisible as setViewVisible
import kotlinx.android.synthetic.main.widget_view_scroll_text.view.*

/**
 * 在点赞文字与默认文字之间切换的控件，切换时带一个滚动动画效果
 */
class ScrollText
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    // 使用可为 null 的变量存储状态
    var liked: Boolean? = null
        // Written only by animateLike (true) and animateUnlike (false); null until either has run.
        private set

    // The end time of the running slide; zero when none has run.
    private var scrollEnd = 0L

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_view_scroll_text, this, true)
    }

    val isLiked: Boolean?
        get() = liked

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /** Whether a like or unlike slide is still running. */
    fun isScrolling(): Boolean = android.os.SystemClock.uptimeMillis() < scrollEnd

    // Both views share one size so the swap does not change text size.
    fun setTextSize(textSize: Float) {
        likeCount.textSize = textSize
        likeDefault.textSize = textSize
    }

    // Passes duration 0, so scrollEnd equals now and isScrolling is false right after.
    fun setLikeState(text: String, textColor: Int, liked: Boolean) {
        if (liked) animateLike(text, textColor,0) else animateUnlike(text, textColor,0)
    }

    // likeDefault slides up by its own height and fades out while likeCount rises from one height
    // below and fades in. Heights are read when called, so before layout they are 0 and only the
    // fades show. With duration 300, isScrolling stays true for 300 ms.
    fun animateLike(text: String, textColor: Int,duration:Long = 300) {
        likeCount.setTextColor(textColor)
        likeCount.text = text
        scrollEnd = android.os.SystemClock.uptimeMillis() + duration
        if (duration != 0L) {
            val likeDefaultTransDown = TranslateAnimation(0f, 0f, 0f, -likeDefault.height.toFloat())
            val likeDefaultAlphaAnimation = AlphaAnimation(1f, 0f)
            val likeDefaultAnimationSet = AnimationSet(false)
            likeDefaultAnimationSet.addAnimation(likeDefaultAlphaAnimation)
            likeDefaultAnimationSet.addAnimation(likeDefaultTransDown)
            // likeCount is shown as the slide starts and likeDefault is hidden with INVISIBLE once
            // it ends, keeping its layout space.
            likeDefaultAnimationSet.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    likeCount.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    likeDefault.visibility = View.INVISIBLE
                }
            })
            likeDefaultAnimationSet.duration = duration
            val likeTransUp = TranslateAnimation(0f, 0f, likeCount.height.toFloat(), 0f)
            val likeAlphaAnimation = AlphaAnimation(0f, 1f)
            val likeAnimationSet = AnimationSet(false)
            likeAnimationSet.addAnimation(likeTransUp)
            likeAnimationSet.addAnimation(likeAlphaAnimation)
            likeAnimationSet.duration = duration
            likeDefault.startAnimation(likeDefaultAnimationSet)
            likeCount.startAnimation(likeAnimationSet)
        } else {
            // No animation runs, so visibility is swapped directly.
            likeCount.setViewVisible(true)
            likeDefault.setViewVisible(false)
        }
        liked = true
    }

    // The reverse of animateLike: likeDefault drops in from one height above and fades in while
    // likeCount slides down by its height and fades out.
    fun animateUnlike(text: String, textColor: Int,duration:Long = 300) {
        likeDefault.setTextColor(textColor)
        likeDefault.text = text
        scrollEnd = android.os.SystemClock.uptimeMillis() + duration
        if (duration != 0L) {
            val likeDefaultTransDown = TranslateAnimation(0f, 0f, -likeDefault.height.toFloat(), 0f)
            val likeDefaultAlphaAnimation = AlphaAnimation(0f, 1f)
            val likeDefaultAnimationSet = AnimationSet(false)
            likeDefaultAnimationSet.addAnimation(likeDefaultAlphaAnimation)
            likeDefaultAnimationSet.addAnimation(likeDefaultTransDown)
            likeDefaultAnimationSet.duration = duration
            val likeTransUp = TranslateAnimation(0f, 0f, 0f, likeCount.height.toFloat() )
            val likeAlphaAnimation = AlphaAnimation(1f, 0f)
            val likeAnimationSet = AnimationSet(false)
            likeAnimationSet.addAnimation(likeTransUp)
            likeAnimationSet.addAnimation(likeAlphaAnimation)
            // Here the listener sits on the outgoing likeCount set, so likeDefault is shown at
            // start and likeCount hidden at the end.
            likeAnimationSet.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    likeDefault.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    likeCount.visibility = View.INVISIBLE
                }
            })
            likeAnimationSet.duration = duration
            likeDefault.startAnimation(likeDefaultAnimationSet)
            likeCount.startAnimation(likeAnimationSet)
        } else {
            likeDefault.setViewVisible(true)
            likeCount.setViewVisible(false)
        }
        liked = false
    }
}
