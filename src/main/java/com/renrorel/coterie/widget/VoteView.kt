/*
 * Shows a topic's vote as a title, a participant count and one BarView per option, and lets the
 * viewer cast or withdraw a single choice. setData must run before any tap, because it fills the
 * lateinit vote and topicData, derives selectedIndex from the options flagged meVote, and rebuilds
 * the bars. A bar tap goes through barClickListener, which either opens the cancel ListDialog or
 * sends a VoteRepo request. On completion, vote or cancelVote edit the counts in the shared Vote
 * object in place and post a TopicOperationEvent. voteEnabled is cleared when a request starts and
 * set again in doFinally, so a second request is ignored while one is pending.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.api.repo.VoteRepo
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.extension.roundedDrawable
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.Vote
import com.renrorel.coterie.model.VoteRequest
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.LogUtils.interceptGuest as checkLogin
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.utils.openCoterie
import com.renrorel.coterie.widget.card.ActionTextHolder
import com.renrorel.coterie.widget.card.TopicVote
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.EventBus

class VoteView : LinearLayout {

    private lateinit var vote: Vote
    private lateinit var topicData: TopicVote
    /**
     * Set from data.isMine() in setData; it is passed to every bar and also lets percentages show
     * before the viewer has chosen.
     */
    private var canVote: Boolean = false
    private var coterieId: String = ""
    private val voteRepo: VoteRepo = VoteRepo()

    /**
     * Lazy, so the colour is resolved once, from whatever coterieId holds at first access; if the
     * coterie or its theme colour is missing, colorAccent is used.
     */
    private val color: Int by lazy {
        CoterieStore.getCoterie(coterieId)?.space?.theme_color?.color() ?: colorRes(R.color.colorAccent)
    }

    private val menuItems = mutableListOf<Any>()
    private lateinit var dialog: ListDialog

    /**
     * -1 means no choice; otherwise it is an index into vote.options and into bars.
     */
    private var selectedIndex: Int = -1

    private var voteEnabled: Boolean = true

    private val barClickListener = object : OnClickListener {

        override fun onClick(v: View) {

            val activity = context as AppCompatActivity
            if (checkLogin(activity)) return

            // The tag is the option index assigned in setData.
            val index = v.tag as Int
            log("vote view onclick hasChoice = $selectedIndex index = $index")
            // Only one choice is allowed. Tapping the chosen bar again offers cancellation, while
            // tapping another bar just shows a toast.
            if (selectedIndex >= 0) {
                if (selectedIndex == index) {
                    (context as? AppCompatActivity)?.run {
                        dialog.show(this.supportFragmentManager, "cancel_vote_dialog")
                    }

                } else {
                    ToastUtils.show(getString(R.string.re_choice_when_cancel))
                }
                return
            }

            // The choice is recorded before the request is sent, and the error branch resets it to
            // -1.
            selectedIndex = index
            // Captures the current Vote so the completion callback updates the object the request
            // was made for.
            val v = vote
            if (!voteEnabled) return
            voteEnabled = false

            val disposable = voteRepo.vote(
                VoteRequest(
                    coterieId,
                    v.options[index].id,
                    v.id
                )
            )
                .doFinally {
                    voteEnabled = true
                }
                .subscribe({}, {
                    (it as? ServerThrowable)?.run {
                        ToastUtils.show(response.error.message)
                    }
                    selectedIndex = -1
                }, {
                    // Counts change only in the completion callback; the first lambda ignores
                    // emitted items.
                    vote(index, v)
                })

            val activity1 = context as AppCompatActivity

            RequestHelper.bind(disposable, activity1)
        }
    }

    /**
     * Preview topics always count as guest; otherwise the viewer is a guest when the stored
     * coterie is missing or has no me entry.
     */
    private fun isGuest(): Boolean {
        return if (topicData.topic.preview) {
            true
        } else {
            CoterieStore.getCoterie(coterieId)?.me == null
        }
    }

    private fun isFavorite(): Boolean {
        return topicData.topic.favorite
    }

    /**
     * Runs for every constructor. With menuItems [vote_cancel, Line, cancel], the insert at size-2
     * = 1 gives [vote_cancel, Division, Line, cancel], so the cancel action stays at position 0.
     */
    init {
        menuItems.add(getString(R.string.vote_cancel))
        menuItems.add(Line(1, dp(3F)))
        menuItems.add(getString(R.string.cancel))
        dialog = ListDialog.newInstance()
        dialog.adapter.apply {
            a(RegisterItem(R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, object : com.werb.library.action.MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    dialog.dismissAllowingStateLoss()
                    // Position 0 is the vote_cancel row; any other row only dismisses the dialog.
                    if (position == 0) {
                        val v = vote
                        if (!voteEnabled) return
                        voteEnabled = false
                        // selectedIndex still points at the bar that opened the dialog, so that
                        // option is the one withdrawn.
                        val disposable = voteRepo.voteCancel(
                            VoteRequest(
                                coterieId,
                                v.options[selectedIndex].id,
                                v.id
                            )
                        ).doFinally {
                            voteEnabled = true
                        }
                            .subscribe({

                            }, {
                                (it as? ServerThrowable)?.run {
                                    ToastUtils.show(response.error.message)
                                }
                            }, {
                                cancelVote(v)
                            })

                        val activity = dialog.context as AppCompatActivity
                        RequestHelper.bind(disposable, activity)
                    }


                }
            }))
            this.c()
            menuItems.add(menuItems.size - 2, Division(0, dp(MyApp.instance, 10F)))
            this.b(menuItems)
        }

        // Adds the layout_vote_view children that the ViewIds lookups below rely on.
        View.inflate(context, R.layout.layout_vote_view, this)

        selectedIndex = -1
        voteEnabled = true
    }

    /**
     * Decrements the total and the chosen option and clears every meVote flag. setData then
     * rebuilds the bars, and since no option is flagged it resets selectedIndex to -1.
     */
    private fun cancelVote(vote: Vote) {

        log("cancelVote1 = $vote")
        vote.count = vote.count - 1

        vote.options.forEach {
            it.meVote = false
        }

        // This must happen before setData, which would overwrite selectedIndex.
        vote.options[selectedIndex].apply {
            memberCount -= 1
        }

        log("cancelVote2 = $vote")
        setData(topicData)

        findViewById<AppCompatTextView>(ViewIds.xPeople).run {
            text = String.format(getString(R.string.x_people_join), vote.count)
        }

        EventBus.getDefault().post(TopicOperationEvent(topicData.topic, TopicOperation.VOTE).apply {
            // The event carries the host context's hash code in progress.
            progress = context.hashCode()
        })
    }

    /**
     * Unlike cancelVote, this keeps the existing bars and only re-renders them. For example, with
     * a total of 4 and an option at 1, the result is 5 and 2, and that bar shows 0.4 with the
     * selected flag set.
     */
    private fun vote(index: Int, vote: Vote) {
        log("vote1 = $vote")
        vote.count = vote.count + 1
        vote.options[index].apply {
            memberCount += 1
        }
        vote.options[index].meVote = true

        log("vote2 = $vote")
        findViewById<AppCompatTextView>(ViewIds.xPeople).run {
            text = String.format(getString(R.string.x_people_join), vote.count)
        }

        bars.forEachIndexed { i, barView ->
            barView.setSelectColor(color)
            if (index == i) {
                barView.setPercent(percentage(vote.options[i].memberCount, vote.count), true, canVote)
            } else {
                barView.setPercent(percentage(vote.options[i].memberCount, vote.count), false, canVote)
            }
        }

        EventBus.getDefault().post(TopicOperationEvent(topicData.topic, TopicOperation.VOTE).apply {
            progress = context.hashCode()
        })
    }

    /**
     * Returns a fraction from 0 to 1, not a percent; 2 of 5 gives 0.4. A zero total returns 0
     * rather than the NaN that 0F/0F would produce.
     */
    private fun percentage(value: Int, total: Int): Float {
        if (total == 0) return 0F
        return value * 1F / total * 1F
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    /**
     * Filled in the same order as vote.options, so bars[i] belongs to options[i].
     */
    private val bars = mutableListOf<BarView>()

    fun setData(data: TopicVote) {
        // A topic without a vote leaves the view and its state unchanged.
        val v = data.topic.vote ?: return
        vote = v
        topicData = data
        coterieId = data.identifier
        canVote = data.isMine()
        selectedIndex = -1
        // If several options carry meVote, the last one wins.
        v.options.forEachIndexed { index, option ->
            if (option.meVote) {
                selectedIndex = index
            }
        }

        log("setData hasChoice = $selectedIndex")
        log("setData mData = $vote")

        log("isFavorite = ${isFavorite()} isPreview = ${isGuest()}")

        findViewById<AppCompatTextView>(ViewIds.title).run {
            text = v.title
        }

        findViewById<View>(ViewIds.titleIcon).run {
            background =
                context.roundedDrawable(dpToPx(2F), color)
        }

        findViewById<LinearLayout>(ViewIds.count).run {
            setVisible(true)
        }

        findViewById<AppCompatTextView>(ViewIds.xPeople).run {
            text = String.format(getString(R.string.x_people_join), v.count)
        }

        // One params object is shared by all bars, each with a 12dp top margin.
        val layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.topMargin = dp(12F)

        findViewById<LinearLayout>(ViewIds.body).removeAllViews()
        bars.clear()
        v.options.forEachIndexed { index, option ->
            val barView = BarView(context)
            // A bar is bound as interactive only when canVote holds and the topic is neither a
            // favorite nor guest-viewed.
            barView.bindOption(
                option,
                canVote && !isFavorite() && !isGuest(),
                percentage(
                    option.memberCount,
                    v.count
                )
            )
            barView.setSelectColor(color)

            barView.tag = index
            // Favorite topics get no click listener, so their bars ignore taps.
            if (!isFavorite()) {
                if (isGuest()) {
                    // Guests are sent to the coterie instead of voting
                    barView.setOnClickListener { openCoterie(context, coterieId) }
                } else {
                    barView.setOnClickListener(barClickListener)
                }
            }
            barView.id = View.generateViewId()
            bars.add(barView)
            findViewById<LinearLayout>(ViewIds.body).addView(barView, layoutParams)

            // Percentages are applied at once only when the viewer has already chosen or canVote
            // holds, and the topic is neither a favorite nor guest-viewed.
            if ((selectedIndex >= 0 || canVote)
                && !isFavorite()
                && !isGuest()
            ) {
                barView.setPercentImmediate(
                    percentage(
                        option.memberCount,
                        v.count
                    ),
                    selectedIndex == index,
                    canVote
                )
            }
        }
    }
}
