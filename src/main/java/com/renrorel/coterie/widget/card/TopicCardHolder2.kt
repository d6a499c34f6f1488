/*
 * Binds one Topic into a feed card: remark rows, a line of area and label links, a tips panel, a
 * modified/viewed line and up to three action buttons laid out by how many are visible. Per-member
 * state comes from a coterie detail that is looked up once by identifier and cached for the
 * holder, so identifier must be set before the first bind. A full bind rebuilds everything and
 * wires the click handlers. A bind with payloads only refreshes single remark rows or, for a Topic
 * payload, reruns the action, remark, tips and time sections.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.setRoundedBackground as setRoundBackground
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.RemarkModel
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.coterie.ui.home.coterie.detail.TipsListActivity
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.PermissionViewModel
import com.renrorel.coterie.ui.home.coterie.label.AreaPickerCallback
import com.renrorel.coterie.ui.home.coterie.label.LabelClickListener
import com.renrorel.coterie.ui.home.coterie.label.NormalLabelTopicActivity
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.isFinishingOrDestroyed as isFinished
import com.renrorel.coterie.utils.LogUtils.log as log
import com.renrorel.coterie.widget.ClickTextView
import com.renrorel.coterie.widget.ContentSerializable
import com.renrorel.coterie.widget.punch.PunchCommentView
import com.werb.library.inject.Inject
import com.werb.library.c_2

class TopicCardHolder2(containerView: View) : c_2<Topic>(containerView) {

    /**
     * Passed to the store lookup, to every PunchCommentView and to each started activity; the
     * setter is private.
     */
    @field:Inject("identifier")
    var identifier: String = ""
        private set

    /**
     * Handlers cast this to AppCompatActivity, Activity or AppBaseActivity, so the card must be
     * shown in such an activity or those casts throw.
     */
    private val context: Context = containerView.context
    /**
     * Set in a before any helper runs; bindRemarks takes its rows from here, not from its
     * argument.
     */
    private lateinit var topic: Topic

    /**
     * Looks up the store on first access only and keeps the result, null included, so later
     * changes to identifier or to the store are not seen by this card.
     */
    private val coterieDetailLazy = lazy {
        CoterieStore.getCoterie(identifier)
    }

    private val coterieDetailResponse: CoterieDetailResponse?
        get() = coterieDetailLazy.value

    /**
     * With payloads, only remark rows or the Topic-driven sections are redone; the RemarkModel
     * path indexes into rows that a full bind created.
     */
    override fun a(data: Topic, payloads: List<Any>) {
        // Returns before the label line, click handlers and b calls, so those keep what the last
        // full bind set.
        if (payloads.isNotEmpty()) {
            // The RemarkModel position is used as the child position in punchNoteMark. It must match
            // the order remarks were added in the full bind, and every child must be a
            // PunchCommentView or the cast throws.
            payloads.filterIsInstance<RemarkModel>()
                .forEach {
                    (itemView.findViewById<LinearLayout>(R.id.punchNoteMark).getChildAt(it.position) as PunchCommentView).apply {
                        // Here `it` is the audio state, not the RemarkModel. refresh runs even
                        // when there is no audio or state.
                        it.audio?.audioState?.let {
                            updateAudioState(it)
                        }
                        refresh()
                    }
                }
            // With several Topic payloads the last one wins. Rows come from the new topic's
            // remarks, but each row is still bound to data.
            payloads.filterIsInstance<Topic>().forEach {
                topic = it
                bindActions(topic)
                bindRemarks(data)
                bindTips(topic)
                bindLastTime(topic)
            }
            return
        }

        // mutate gives this view its own drawable state so the tint does not reach other views
        // sharing the background; SRC_IN keeps the shape and swaps the colour.
        itemView.findViewById<LinearLayout>(R.id.punchNoteMark).background.mutate()
            .colorFilter =
            PorterDuffColorFilter(color(R.color.colorCardBgLevel2), PorterDuff.Mode.SRC_IN)
        // No remarks only hides the container; rows from an earlier bind stay inside it.
        if (data.remarks.isEmpty()) {
            itemView.findViewById<LinearLayout>(R.id.punchNoteMark).visibility = View.GONE
        } else {

            itemView.findViewById<LinearLayout>(R.id.punchNoteMark).visibility = View.VISIBLE

            itemView.findViewById<LinearLayout>(R.id.punchNoteMark).run {
                // Holders are recycled, so without clearing, the previous topic's rows would stay
                // ahead of the new ones.
                removeAllViews()
                data.remarks.forEach {
                    addView(PunchCommentView(itemView.context, identifier).apply {
                        // The third flag is true for every row but the last, the fourth for every
                        // row but the first: three remarks give (true,false), (true,true),
                        // (false,true). indexOf returns the first equal element, so equal remarks
                        // share one index.
                        bind(
                            data,
                            it,
                            data.remarks.indexOf(it) != data.remarks.size - 1,
                            data.remarks.indexOf(it) > 0
                        )
                    })
                }
            }
        }

        // Stored before the helpers and before the tota branch below, which reads topic.author.
        topic = data
        bindActions(topic)
        bindLastTime(topic)

        // Prefers the cached detail's space over the topic's own; only the label handler uses it,
        // for the blocked check, and a null space counts as not blocked.
        val finalSpace: Coterie? = coterieDetailResponse?.space ?: data.space
        // The area label comes first when the topic has a partition, then the labels.
        val content = ContentSerializable("")
        data.partition?.let {
            content.append(CoterieTextUtils.instance.buildAreaLabel(it, object : AreaPickerCallback {
                override fun onAreaClick(area: Partition) {
                    if ((context as AppCompatActivity).isFinished()) return
                    // An expired member stops at a toast; no member or a non-expired one goes on.
                    if (coterieDetailResponse?.me?.expired == true) {
                        ToastUtils.show(context, context.string(R.string.try_after_renew_pay))
                        return
                    }
                    // Only a non-preview topic seen by a member reaches the permission check;
                    // otherwise the click is just logged. The safe cast cannot yield null here, as
                    // AppCompatActivity extends FragmentActivity.
                    if (!data.preview && coterieDetailResponse?.me != null) {
                        (context as? FragmentActivity)?.let { act ->
                            // 这里验证是否可以进入板块
                            val permissionViewModel: PermissionViewModel =
                                ViewModelProviders.of(
                                    act,
                                    PermissionViewModel.PermissionViewModelFactory()
                                ).get(
                                    PermissionViewModel::class.java
                                )
                            // The view model is scoped to the activity, so all cards in it share
                            // one instance; AreaFeedActivity opens from the trailing lambda, as
                            // requestAuthorization decides.
                            permissionViewModel.requestAuthorization(
                                identifier,
                                area.id,
                                Permissions.view_partition.name
                            ) {
                                AreaFeedActivity.start(
                                    act,
                                    identifier,
                                    area
                                )
                            }
                        }
                    } else {
                        log(context, identifier)
                    }
                }
            }))
        }

        // Non-preview topics open the label's topic list; preview topics do so only when
        // previewType is "all", and other preview types ignore the click. This checks
        // isTopicPreview, while the area handler checks preview.
        val labelClick = object : LabelClickListener {
            override fun onLabelClick(label: Label) {
                if ((context as AppCompatActivity).isFinished()) return
                if (!data.isTopicPreview) {
                    if (finalSpace?.blocked == true) {
                        ToastUtils.show(context, context.string(R.string.try_after_unblocked))
                        return
                    }
                    NormalLabelTopicActivity.start(
                        context as Activity,
                        label,
                        identifier,
                        data.partition_id
                    )
                } else {
                    if (data.isTopicPreview && data.previewType == "all") {
                        if (finalSpace?.blocked == true) {
                            ToastUtils.show(context, context.string(R.string.try_after_unblocked))
                            return
                        }

                        NormalLabelTopicActivity.start(
                            context as Activity,
                            label,
                            identifier,
                            data.partition_id
                        )
                    }
                }
            }
        }

        content.append(CoterieTextUtils.instance.buildLabels(data.labels, labelClick))

        // Hidden when neither an area label nor any labels were appended.
        itemView.findViewById<ClickTextView>(R.id.labelGroup).run {
            text = content
            setVisible(content.isNotEmpty())
        }

        bindTips(data)

        // Viewer cases: no detail or no member goes to b; a non-expired member who is not the
        // author goes to b; the author gets a toast listener; an expired member gets neither, so
        // llTota keeps its current listener.
        if (coterieDetailResponse?.me == null) {
            b(itemView.findViewById<LinearLayout>(R.id.llTota))
        }
        if (coterieDetailResponse?.me != null && !coterieDetailResponse?.me!!.expired) {
            // With no author, author?.id is null, so a member with a non-null id counts as not the
            // author.
            if (coterieDetailResponse?.me?.id != topic.author?.id) {
                b(itemView.findViewById<LinearLayout>(R.id.llTota))
            } else {
                itemView.findViewById<LinearLayout>(R.id.llTota).setOnClickListener {
                    ToastUtils.show(context, context.string(R.string.tuo_ta_support_myself))
                }
            }
        }
        // Runs on every full bind, even when bindActions has hidden the share buttons.
        b(itemView.findViewById<LinearLayout>(R.id.llWx))
        b(itemView.findViewById<LinearLayout>(R.id.llPyq))
    }

    private fun bindTips(topic: Topic) {
        // Needs tip_allowed true and at least one tip; a null detail, null tips or an empty list
        // hide the panel.
        if (coterieDetailResponse?.tip_allowed == true && topic.tips?.isNotEmpty() == true) {
            itemView.findViewById<LinearLayout>(R.id.tipsBG).run {
                visibility = View.VISIBLE

                setRoundBackground(this@TopicCardHolder2.context.dpToPx(6f), color(R.color.colorCardBgLevel1))
            }

            TipListHolder(itemView.findViewById<RecyclerView>(R.id.tipRecycler)).a(
                topic.tips!!
            )
            itemView.findViewById<AppCompatTextView>(R.id.tipText).text =
                String.format(resString(R.string.topic_tip_text), topic.sum_tip_count, TipRankingHelper.formatTipTotal(topic.sum_tip_outcome))

            // Captures the topic passed in, so after a Topic payload it opens the payload's id and
            // count; the context must be an AppBaseActivity.
            itemView.findViewById<LinearLayout>(R.id.tipsBG).setOnClickListener {
                if ((context as AppCompatActivity).isFinished()) return@setOnClickListener
                TipsListActivity.start(context as AppBaseActivity, identifier=identifier, topicId = topic.id, count = topic.sum_tip_count)
            }
        } else {
            // Only visibility is reset; text, tips and listener from an earlier bind stay on the
            // hidden panel.
            itemView.findViewById<LinearLayout>(R.id.tipsBG).visibility = View.GONE
        }
    }

    private fun bindRemarks(data: Topic) {

        if (topic.remarks.isEmpty()) {
            itemView.findViewById<LinearLayout>(R.id.punchNoteMark).visibility = View.GONE
        } else {

            itemView.findViewById<LinearLayout>(R.id.punchNoteMark).visibility = View.VISIBLE

            itemView.findViewById<LinearLayout>(R.id.punchNoteMark).run {
                removeAllViews()
                topic.remarks.forEach {
                    addView(PunchCommentView(itemView.context, identifier).apply {
                        bind(
                            data,
                            it,
                            this@TopicCardHolder2.topic.remarks.indexOf(it) != this@TopicCardHolder2.topic.remarks.size - 1,
                            this@TopicCardHolder2.topic.remarks.indexOf(it) > 0
                        )
                    })
                }
            }
        }

    }

    /**
     * Joins up to two formatted parts with no separator of its own; when neither part applies, the
     * text becomes empty.
     */
    private fun bindLastTime(topic: Topic) {
        val me = coterieDetailResponse?.me
        val isAdmin = me?.role == UserRole.admin || me?.role == UserRole.co_admin

        val last = StringBuilder()

        // Equal timestamps skip the modified date.
        if (topic.updated_ts != topic.created_ts) {
            last.append(
                String.format(resString(R.string.topic_last_modify_date), DateUtils.formatDate(topic.updated_ts))
            )
        }
        // Shown to the author or to an admin or co_admin. With no member and no author id, null ==
        // null is true, so the counts show.
        if (topic.author?.id == me?.id || isAdmin) {
            last.append(
                String.format(resString(R.string.viewed), topic.views_count, topic.favoriteCount)
            )
        }
        itemView.findViewById<AppCompatTextView>(R.id.last_time).text = last.toString()
    }

    // 更新按钮状态
    private fun bindActions(topic: Topic) {
        // Visible only when tip_allowed is true; a null detail hides it.
        itemView.findViewById<LinearLayout>(R.id.llTota).visibility =
            if (coterieDetailResponse?.tip_allowed == true) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // Vote, check-in note and plain topic types show both share buttons; activity and every
        // other type hide them.
        when (topic.type) {
            TopicType.VOTE.type, TopicType.CHECK_IN_NOTE.type, TopicType.TOPIC.type -> {
                itemView.findViewById<LinearLayout>(R.id.llWx).setVisible(true)
                itemView.findViewById<LinearLayout>(R.id.llPyq).setVisible(true)
            }
            TopicType.ACTIVITY.type -> {
                itemView.findViewById<LinearLayout>(R.id.llWx).setVisible(false)
                itemView.findViewById<LinearLayout>(R.id.llPyq).setVisible(false)
            }
            else -> {
                itemView.findViewById<LinearLayout>(R.id.llWx).setVisible(false)
                itemView.findViewById<LinearLayout>(R.id.llPyq).setVisible(false)
            }
        }

        // topic_share false hides both share buttons whatever the type; a null detail or space
        // keeps the type's choice.
        coterieDetailResponse?.run {
            space?.let { space ->
                if (!space.topic_share) {
                    itemView.findViewById<LinearLayout>(R.id.llWx).setVisible(false)
                    itemView.findViewById<LinearLayout>(R.id.llPyq).setVisible(false)
                }
            }
        }

        // Must run after every visibility change above. A count of 0 matches no branch, so the row
        // keeps the width and margins of the previous bind.
        var visibleCount = 0
        if (itemView.findViewById<LinearLayout>(R.id.llTota).visibility == View.VISIBLE)
            visibleCount += 1
        if (itemView.findViewById<LinearLayout>(R.id.llWx).visibility == View.VISIBLE)
            visibleCount += 1
        if (itemView.findViewById<LinearLayout>(R.id.llPyq).visibility == View.VISIBLE)
            visibleCount += 1

        // 根据可见按钮数量调整宽度和间距
        when (visibleCount) {
            // One button: the row is fixed at 160 dp and all margins are zeroed, hidden buttons
            // included.
            1 -> {
                itemView.findViewById<LinearLayout>(R.id.actionLayout).layoutParams.width =
                    160f.dp
                (itemView.findViewById<LinearLayout>(R.id.llTota).layoutParams as LinearLayout.LayoutParams)
                    .also {
                        it.leftMargin = 0
                        it.rightMargin = 0
                    }
                (itemView.findViewById<LinearLayout>(R.id.llWx).layoutParams as LinearLayout.LayoutParams)
                    .also {
                        it.leftMargin = 0
                        it.rightMargin = 0
                    }
                (itemView.findViewById<LinearLayout>(R.id.llPyq).layoutParams as LinearLayout.LayoutParams)
                    .also {
                        it.leftMargin = 0
                        it.rightMargin = 0
                    }
            }
            // Two buttons: full width with 15 dp on both sides of each.
            2 -> {
                itemView.findViewById<LinearLayout>(R.id.actionLayout).layoutParams.width =
                    ViewGroup.LayoutParams.MATCH_PARENT
                (itemView.findViewById<LinearLayout>(R.id.llTota).layoutParams as LinearLayout.LayoutParams)
                    .also {
                        it.leftMargin = 15f.dp
                        it.rightMargin = 15f.dp
                    }
                (itemView.findViewById<LinearLayout>(R.id.llWx).layoutParams as LinearLayout.LayoutParams)
                    .also {
                        it.leftMargin = 15f.dp
                        it.rightMargin = 15f.dp
                    }
                (itemView.findViewById<LinearLayout>(R.id.llPyq).layoutParams as LinearLayout.LayoutParams)
                    .also {
                        it.leftMargin = 15f.dp
                        it.rightMargin = 15f.dp
                    }
            }
            // Three buttons: full width, 3 dp at the outer edges and 5 dp on every inner side, so
            // llTota gets 3 dp left and 5 dp right.
            3 -> {
                itemView.findViewById<LinearLayout>(R.id.actionLayout).layoutParams.width =
                    ViewGroup.LayoutParams.MATCH_PARENT
                (itemView.findViewById<LinearLayout>(R.id.llTota).layoutParams as LinearLayout.LayoutParams)
                    .also {
                        it.leftMargin = 3f.dp
                        it.rightMargin = 5f.dp
                    }
                (itemView.findViewById<LinearLayout>(R.id.llWx).layoutParams as LinearLayout.LayoutParams)
                    .also {
                        it.leftMargin = 5f.dp
                        it.rightMargin = 5f.dp
                    }
                (itemView.findViewById<LinearLayout>(R.id.llPyq).layoutParams as LinearLayout.LayoutParams)
                    .also {
                        it.leftMargin = 5f.dp
                        it.rightMargin = 3f.dp
                    }
            }
        }
    }

}
