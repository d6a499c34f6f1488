/*
 * Card showing a parsed link's title, URL and thumbnail; tapping the thumbnail fetches the page
 * HTML and hands it to an activity-scoped ParseVideoViewModel. Loads are coordinated through
 * LoadingRegistry under the key "html_loading": a tap calls start with the bound topic's hash
 * code, and while attached this view's LoadingAim compares the Int it receives with its own topic
 * hash. A different hash resets the view to the play icon and re-enables taps; the same hash sets
 * topicMatched. When the fetch returns, the result is forwarded only if the view is still attached
 * and topicMatched is true.
 */
package com.renrorel.coterie.ui.editor

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.dpToPx as dpStroke
import com.renrorel.coterie.extension.roundedDrawable as gradientDrawable
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf as textOf
import com.renrorel.coterie.extension.textOf
import com.renrorel.coterie.model.ParseHtmlVideo
import com.renrorel.coterie.model.ParsedLink
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.editor.viewmodel.ParseVideoViewModel as ParseViewModel
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.widget.loading.LoadingAim
import com.renrorel.coterie.widget.loading.LoadingRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HtmlVideoView : LinearLayout {

    /**
     * Set only by the attach and detach callbacks; checked before a fetched result is used.
     */
    private var attached: Boolean = false
    /**
     * Blocks repeat taps while a fetch is pending; cleared when the fetch returns or the aim
     * receives a different hash.
     */
    private var clicked: Boolean = false
    /**
     * Replaced on each bindLink; its hashCode, which is 0 when null, tags the load in
     * LoadingRegistry.
     */
    private var topic: Topic? = null
    /**
     * Assigned in every constructor, which must happen before onAttachedToWindow registers it.
     */
    private lateinit var aim: LoadingAim<Int>
    /**
     * True only after the aim received this view's own topic hash; gates the use of the fetched
     * HTML.
     */
    private var topicMatched: Boolean = false

    /**
     * viewModel
     */
    private val parseViewModel by lazy {
        // Null when the context is not an AppBaseActivity, in which case the parse call is
        // skipped; scoped to the activity, so all cards in it share one view model.
        val parent = context as? AppBaseActivity
        parent?.run {
            ViewModelProvider(parent).get(ParseViewModel::class.java)
        }
    }

    /**
     * The three constructors repeat the same inflate, background and aim setup; a change must be
     * made in each.
     */
    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.layout_html_video_view, this)

        background = gradientDrawable(
                context,
                radius = dp(4f),
                strokeWidth = dpStroke(1f),
                strokeColor = color(R.color.colorCardBgLevel1),
                color = color(R.color.colorCardBgLevel2)
        )

        // Example: with a topic hashing to 42, receiving 17 restores the play icon and clears
        // clicked, while receiving 42 sets topicMatched.
        aim = LoadingAim {
            if (it != topic.hashCode()) {
                showPlayIcon()
                topicMatched = false
                clicked = false
            } else {
                topicMatched = true
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.layout_html_video_view, this)

        background = gradientDrawable(
                context,
                radius = dp(4f),
                strokeWidth = dpStroke(1f),
                strokeColor = color(R.color.colorCardBgLevel1),
                color = color(R.color.colorCardBgLevel2)
        )

        aim = LoadingAim {
            if (it != topic.hashCode()) {
                showPlayIcon()
                topicMatched = false
                clicked = false
            } else {
                topicMatched = true
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    ) {
        View.inflate(context, R.layout.layout_html_video_view, this)

        background = gradientDrawable(
                context,
                radius = dp(4f),
                strokeWidth = dpStroke(1f),
                strokeColor = color(R.color.colorCardBgLevel1),
                color = color(R.color.colorCardBgLevel2)
        )

        aim = LoadingAim {
            if (it != topic.hashCode()) {
                showPlayIcon()
                topicMatched = false
                clicked = false
            } else {
                topicMatched = true
            }
        }
    }

    /**
     * Each call overwrites the topic, so later taps and aim checks use the latest bind, while the
     * click listener keeps this call's identifier and parsedLink.
     */
    fun bindLink(identifier: String, parsedLink: ParsedLink, topic: Topic?) {
        findViewById<AppCompatTextView>(ViewIds.title).text = parsedLink.title
        findViewById<AppCompatTextView>(ViewIds.url).text = parsedLink.href

        this.topic = topic

        GlideLoader.with(findViewById<AppCompatImageView>(ViewIds.videoThumb))
            .load(parsedLink.image_url)
            .placeholder(R.drawable.video_default)
            .transform(g())
            .into(findViewById<AppCompatImageView>(ViewIds.videoThumb))

        findViewById<AppCompatImageView>(ViewIds.videoThumb).setOnClickListener {
            // Ignores taps while a fetch is pending or when the link has no href.
            if(clicked || parsedLink.href == null) return@setOnClickListener

            clicked = true

            val activity = context as? AppBaseActivity
            activity?.run {
                // Started before the fetch so this view's aim can mark topicMatched before the
                // result arrives.
                LoadingRegistry.start("html_loading", topic.hashCode())

                showProgress()

                parsedLink.href?.let { href ->
                    LogUtils.fetchHtml(this, href) { html, reUrl ->
                        lifecycleScope.launch(Dispatchers.Main) {
                            // The UI resets and taps re-enable whether or not the result is used
                            // below.
                            showPlayIcon()
                            clicked = false
                            LogUtils.log("HtmlVideoView" + this + " parseHtml  isInWindow = " + attached)
                            // Drops the result if the view was detached or the aim last received
                            // another topic's hash.
                            if (attached && topicMatched) {
                                // An empty HTML string is taken as a failed fetch and only shows a
                                // toast.
                                if (html.isEmpty()) {
                                    ToastUtils.show(textOf(R.string.video_can_not_play))
                                } else {
                                    parseViewModel?.parseHtmlVideo(
                                            identifier = identifier,
                                            parseHtmlVideo = ParseHtmlVideo(
                                                    getVideoType = 2,
                                                    origin_url = parsedLink.href,
                                                    re_url = reUrl,
                                                    html_str = html
                                            )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showProgress() {
        findViewById<AppCompatImageView>(ViewIds.videoPlayIcon).setVisible(false)
        findViewById<ProgressBar>(ViewIds.progress).setVisible(true)
    }

    private fun showPlayIcon() {
        findViewById<AppCompatImageView>(ViewIds.videoPlayIcon)?.setVisible(true)
        findViewById<ProgressBar>(ViewIds.progress)?.setVisible(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // Registering only while attached means a detached card's aim receives no hashes;
        // unregistering on detach keeps the pair balanced.
        LoadingRegistry.register("html_loading", aim)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        LoadingRegistry.unregister("html_loading", aim)
    }
}
