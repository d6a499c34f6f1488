/*
 * Binds a Coterie to a preview card. The card shows the space description as a Topic inside a
 * nested TopicDetailRecyclerView, driven by a lazily built MoreAdapter. It tints the dot labels,
 * the expand button and its outlined background with the space theme color. It toggles the fade
 * layer and the open-more button when the max-height layout reports its limit, and builds a pay
 * summary for paid spaces. An outer scroller calls handleScroll, which uses lastDy, scrollDown and
 * lastVisible, kept across calls, to update the visibility of image rows.
 */
package com.renrorel.coterie.widget.card

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.detailAudio
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.formatDate
import com.renrorel.coterie.extension.registerDetail
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.JoinMode
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.widget.MaxHeightRelativeLayout
import com.renrorel.coterie.widget.TopicDetailRecyclerView
import com.werb.library.MoreAdapter
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_view_space_preview_desc)
class FeedPreviewCard(containerView: View) : c_2<Coterie>(containerView) {
    private val context = containerView.context
    /**
     * The setter is private, so Kotlin code outside this class cannot assign the value. The
     * adapter copies it only once, on its first access, so later changes never reach the adapter.
     */
    @com.werb.library.inject.Inject("identifier")
    var identifier = ""
        private set
    private val layoutManager: LinearLayoutManager = LinearLayoutManager(context)

    /**
     * The adapter is built on the first getAdapter() call. Before registerDetail receives the
     * injection map, the current identifier and nested = true are written into that map.
     */
    private val adapterLazy: MoreAdapter by lazy {
        MoreAdapter().apply {
            this.e()

            this@FeedPreviewCard.injectValueMap["identifier"] =
                    identifier
            this@FeedPreviewCard.injectValueMap["nested"] = true
            registerDetail(this@FeedPreviewCard.injectValueMap)
        }
    }
    private fun getAdapter(): MoreAdapter = adapterLazy

    /**
     * lastDy is the dy from the previous handleScroll call, and scrollDown is the walk direction
     * derived from it. lastVisible is the display state of the last image row checked, and it
     * carries over from one row to the next and between calls.
     */
    private var lastDy = 0
    private var lastVisible = false
    private var scrollDown = false

    /**
     * The inner list uses this holder's layout manager, whose positions handleScroll reads. Nested
     * scrolling is turned off, and scrollDown starts true so the first walk runs top-down.
     */
    init {
        (containerView.findViewById(ViewIds.topicBodyRecyclerView) as TopicDetailRecyclerView).layoutManager =
            layoutManager;
        (containerView.findViewById(ViewIds.topicBodyRecyclerView) as TopicDetailRecyclerView).isNestedScrollingEnabled =
            false;
        (containerView.findViewById(ViewIds.topicBodyRecyclerView) as TopicDetailRecyclerView).isFocusableInTouchMode =
            false;
        (containerView.findViewById(ViewIds.topicBodyRecyclerView) as TopicDetailRecyclerView).requestFocus()

        scrollDown = true
    }

    /**
     * A bind with payloads only forwards the last AudioStateEvent among them to the adapter and
     * then returns. Payloads that contain no such event change nothing at all.
     */
    override fun a(data: Coterie, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            val payload = payloads.asSequence().filterIsInstance<AudioStateEvent>().lastOrNull()
            payload?.run {
                getAdapter().detailAudio(this)
            }
            return
        }

        (containerView.findViewById(ViewIds.topicBodyRecyclerView) as TopicDetailRecyclerView).bindAdapter(
            getAdapter(), true
        )

        getAdapter().c()

        (containerView.findViewById(ViewIds.topicBodyRecyclerView) as TopicDetailRecyclerView).showTopic(
        Topic().apply {
            // When the description is null, a placeholder string is used as the body.
            body = data.description ?: MyApp.instance.resString(R.string.space_setting_desc_null)
            attachments = data.attachments
            excerpt = data.formatDescription()
        }, data, false, false, false)
        // When there is no theme color, the app accent color is used.
        val spaceColor = data.theme_color?.color() ?: context.resColor(R.color.colorAccent)
        (containerView.findViewById(ViewIds.leftDotText) as AppCompatTextView).apply {
            setTextColor(spaceColor)
            alpha = 0.2f
        }
        (containerView.findViewById(ViewIds.rightDotText) as AppCompatTextView).apply {
            setTextColor(spaceColor)
            alpha = 0.2f
        }

        // mutate() gives this card its own drawable state, so the stroke and alpha changes below
        // do not alter other views that use the same resource.
        val drawable =
            (MyApp.instance.resDrawable(R.drawable.widget_space_post_bg) as GradientDrawable).mutate() as GradientDrawable
        (containerView.findViewById(ViewIds.expandText) as AppCompatTextView)


        drawable.setStroke(context.dpToPx(1f), spaceColor)
        drawable.setColor(Color.TRANSPARENT)
        // 51 out of 255 is 20% opacity, which matches the 0.2f alpha of the dot labels.
        drawable.alpha = 51
        (containerView.findViewById(ViewIds.expandText) as AppCompatTextView).background =
            drawable

        (containerView.findViewById(ViewIds.expandText) as AppCompatTextView).text =
            context.resString(R.string.punch_calendar_get_all)

        (containerView.findViewById(ViewIds.expandText) as AppCompatTextView).setTextColor(
            spaceColor)

        val maxHeightLayout =
            containerView.findViewById(ViewIds.maxHeightLayout) as MaxHeightRelativeLayout
        // The callback posts its work to the main handler, so the view changes run after the
        // callback returns. When the limit is reached, the fade layer and open-more are shown and
        // the pay line is hidden. When it is not, both are hidden, and the pay line is shown only
        // for pay spaces.
        maxHeightLayout.setOnMaxHeightListener(object : MaxHeightRelativeLayout.MaxHeightListener {
            override fun onMaxHeightReached(reached: Boolean) {
                MyApp.mainHandler.post {
                    if (reached) {
                        containerView.findViewById<AppCompatImageView>(ViewIds.ivLayer)
                            ?.visibility = View.VISIBLE
                        containerView.findViewById<FrameLayout>(ViewIds.openMore)?.visibility =
                            View.VISIBLE
                        containerView.findViewById<View>(ViewIds.payLine)?.visibility = View.GONE
                    } else {
                        containerView.findViewById<AppCompatImageView>(ViewIds.ivLayer)
                            ?.visibility = View.GONE
                        containerView.findViewById<FrameLayout>(ViewIds.openMore)?.visibility =
                            View.GONE
                        if (data.kind == KindMode.pay.name) {
                            containerView.findViewById<View>(ViewIds.payLine)?.visibility =
                                View.VISIBLE
                        }
                    }
                }
            }
        })

        val openMore = containerView.findViewById(ViewIds.openMore) as FrameLayout

        // A tap on open-more calls collapse() on the max-height layout.
        openMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val maxHeightLayout =
                    containerView.findViewById(ViewIds.maxHeightLayout) as MaxHeightRelativeLayout
                maxHeightLayout.collapse()
            }
        })

        // Pay info is only shown for paid spaces that carry a membership fee
        val membershipFee = if (data.kind == KindMode.pay.name) data.membership_fee else null
        // The finished text has the form clause 01, then clause 02 or 03, then clause 04 if the
        // join mode calls for it. When there is no fee, the whole pay layout is hidden.
        membershipFee?.let {

            var payInfoStr: String
            // A "period" duration shows the one-year label. Any other duration shows the formatted
            // start and end dates joined by a hyphen.
            val cycleStr = if (it.durationType == "period") {
                MyApp.instance.resString(R.string.one_year)
            } else {
                "${formatDate(it.startTime)}-${formatDate(it.endTime)}"
            }

            payInfoStr = String.format(context.resString(R.string.space_preview_new_pay_info_01),
                it.price(), cycleStr)

            // Exactly one of the two 72-hour clauses is always appended.
            payInfoStr += if (it.allowWithin72Hours) {
                context.resString(R.string.space_preview_new_pay_info_02)
            } else {
                context.resString(R.string.space_preview_new_pay_info_03)
            }

            // The extra clause is added only for the permission and question join modes.
            if (data.new_join_mode == JoinMode.permission.name || data.new_join_mode == JoinMode.question.name) {
                payInfoStr += context.resString(R.string.space_preview_new_pay_info_04)
            }

            (containerView.findViewById(ViewIds.payLayout) as LinearLayout).visibility =
                View.VISIBLE
            (containerView.findViewById(ViewIds.payDesc) as EmojiAppCompatTextView).text =
                payInfoStr
        } ?: run {
            (containerView.findViewById(ViewIds.payLayout) as LinearLayout).visibility =
                View.GONE
        }
    }

    /** Updates the visibility of the visible inner rows, walking them in scroll direction. */
    fun handleScroll(
        outRecyclerView: RecyclerView,
        dx: Int,
        dy: Int) {
        // Direction is recomputed only when dy changes, and it compares successive deltas rather
        // than the sign of dy. For example, lastDy 5 and dy 3 gives scrollDown true, while lastDy
        // 0 and dy 10 gives false.
        if (lastDy == dy) {
            Log.i(
                "OuterScrollHandler",
                "inner topicBodyRecyclerView scroll " +
                        "lastDy== dy " + "$lastDy"
            )
        } else {
            scrollDown = lastDy > dy
            Log.i(
                "OuterScrollHandler",
                "inner topicBodyRecyclerView scroll " + scrollDown + "---" + dy + "--" + lastDy
            )
            lastDy = dy
        }

        // If the inner list shows no rows, no child view is found, so updateItemVisibility returns
        // without acting.
        val firstPos = layoutManager.findFirstVisibleItemPosition()
        val lastPos = layoutManager.findLastVisibleItemPosition()
        val rect = Rect()
        Log.i(
            "OuterScrollHandler",
            "inner topicBodyRecyclerView scroll " + dx + "--" + dy + "---" + firstPos + "---" + lastPos
        )

        // The walk order matters because each image row's result depends on lastVisible from the
        // row checked just before it.
        if (scrollDown) {
            for (i in firstPos..lastPos) {
                updateItemVisibility(i, rect)
            }
        } else {
            for (i in lastPos downTo firstPos) {
                updateItemVisibility(i, rect)
            }
        }
    }

    /**
     * Only TopicImageHolder rows are updated, using getLocalVisibleRect with one shared Rect. A
     * hidden row that follows a displayed one is still marked visible, and lastVisible then takes
     * the row's own state. For example, rows that are displayed, hidden and hidden receive true,
     * true and false.
     */
    private fun updateItemVisibility(
        position: Int,
        rect: Rect
    ) {
        val view = layoutManager.findViewByPosition(position)
        view?.run {
            val isDisplay = getLocalVisibleRect(rect)
            val vh = (containerView.findViewById(ViewIds.topicBodyRecyclerView) as TopicDetailRecyclerView).getChildViewHolder(this)
            if (vh is TopicImageHolder) {
                Log.d("OuterScrollHandler", "changeVisible $lastVisible")

                if (lastVisible && !isDisplay) {
                    Log.d("OuterScrollHandler", "$position ---will set visible true")
                    vh.updateVisibility(true)
                } else {
                    Log.d("OuterScrollHandler", "$position ---will set visible $isDisplay")
                    vh.updateVisibility(isDisplay)
                }
                lastVisible = isDisplay
            }
        }
    }
}
