/*
 * Renders a coterie's notices as one title row followed by at most three notice rows. bind()
 * clears old rows, stores the data, hides the layout when there are no items, then builds the
 * title and each row in order. Each row's text comes from the notice's content, its title or link
 * as rich text, or a summary of its goods and attachments; a vote replaces all of these. Clicks on
 * the title and on rows share the same gate checks (activity alive, canOperate, membership not
 * expired, space not blocked) before opening the notices list or the coterie detail screen.
 */
package com.renrorel.coterie.widget

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.common.ActivityContextUtils
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.setVisible as setVisibleOrGone
import com.renrorel.coterie.model.Notice
import com.renrorel.coterie.model.Notices
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.notices.NoticesListActivity
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import kotlin.jvm.JvmOverloads
import kotlin.ranges.coerceAtLeast

/**
 * 圈子 Notice 控件
 */
class NoticeLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Set in bind() before addTitleView, which reads total and items from it.
     */
    lateinit var notices: Notices

    /**
     * When false, taps on the title or rows only show a toast instead of navigating.
     */
    private var canOperate = true

    fun bind(data: Notices, identifier: String, title: String?, canOperate: Boolean) {
        // Removing existing views first lets bind() be called again on a recycled layout without
        // duplicating rows.
        removeAllViews()
        this.canOperate = canOperate
        this.notices = data

        if (data.items.isEmpty()) {
            visibility = View.GONE
            return
        } else {
            visibility = View.VISIBLE
        }

        addTitleView(identifier, title)

        // Only indices 0 to 2 are added; the divider is hidden only on the last item of the full
        // list, so with five items all three shown rows keep their divider.
        data.items.forEachIndexed { index, notice ->

            if (index > 2) {
                return@forEachIndexed
            }
            addNoticeView(identifier, notice, data.isUnread, index == 0, index != data.items.size - 1)
        }
    }

    // 添加标题
    private fun addTitleView(coterieId: String, title: String?) {
        // With attachToRoot true, inflate returns this layout itself, so the lookups below search
        // the whole layout.
        val topTopicLayout = LayoutInflater.from(context).inflate(R.layout.layout_view_notice_title, this, true)
        val topTopic2AllGroup = topTopicLayout.findViewById<Group>(R.id.topTopic2AllGroup)
        val topTopicCount = topTopicLayout.findViewById<TextView>(R.id.topTopicCount)
        // Checks run in order and each failure ends the click: no host activity, destroyed
        // activity, canOperate false, coterie missing from CoterieStore, membership expired, space
        // missing or blocked; only when all pass does the notices list open.
        ActivityContextUtils.bindClick(topTopic2AllGroup, topTopicLayout, View.OnClickListener {
            val activity = ActivityContextUtils.findActivity(topTopicLayout) ?: return@OnClickListener
            if (LogUtils.isActivityDestroyed(context as AppCompatActivity)) return@OnClickListener
            if (!canOperate) {
                ToastUtils.show(context, context.getStringRes(R.string.enter_space_operation_new))
                return@OnClickListener
            }

            // 判断是否到期
            val coterieDetail = CoterieStore.getCoterie(coterieId) ?: return@OnClickListener
            if (coterieDetail.me?.expired == true) {
                ToastUtils.show(context, context.getStringRes(R.string.try_after_renew_pay))
                return@OnClickListener
            }
            // 判断圈子封禁
            val space = coterieDetail.space ?: return@OnClickListener
            if (space.blocked) {
                ToastUtils.show(context, context.getStringRes(R.string.try_after_unblocked))
                return@OnClickListener
            }
            NoticesListActivity.Launcher.start(activity, coterieId, title)
        })

        // The count shown is never below the number of loaded items; a total of 0 with 2 items
        // shows 2.
        val total = notices.total.coerceAtLeast(notices.items.size)
        topTopicCount.text = total.toString()
    }

    // 添加通知
    private fun addNoticeView(coterieId: String, notice: Notice, isUnread: Boolean, isFirst: Boolean, toShowDevider: Boolean) {
        // Inflated without attaching so the row can be adjusted before addView appends it at the
        // end.
        val topTopicLayout =
            LayoutInflater.from(context).inflate(R.layout.layout_view_notice, this, false)
        val topTopicUnread = topTopicLayout.findViewById<View>(R.id.topTopicUnread)
        val noticeContent = topTopicLayout.findViewById<TextView>(R.id.topTopicContent)
        val divider = topTopicLayout.findViewById<View>(R.id.topTopicDivider)
        if (isFirst) {
            // A negative top padding of 24 pixels pulls the first row up toward the title.
            topTopicLayout.setPadding(0, (-24), 0, 0)
        }
        divider.setVisibleOrGone(toShowDevider)
        // Newlines are flattened so a multi-line title renders on one line.
        val title = notice.title?.replace("\n", " ")

        // Text precedence: non-empty content wins; otherwise a non-blank title or any link gives
        // rich text; otherwise an attachment/goods summary is built.
        if (!notice.content.isNullOrEmpty()) {
            noticeContent.text = notice.content
        } else if (!TextUtils.isEmpty(title?.trim()) || notice.link != null) {
            val span = RichTextBuilder.buildRichText(
                coterieId,
                title,
                context.getColorRes(R.color.colorTitleTextLevel2),
                true,
                click = false,
                extra = true
            )
            // If the title yields blank rich text, the link's formatText is used instead.
            val spanText = if (span.isBlank()) {
                RichTextBuilder.buildRichText(
                    coterieId,
                    notice.link?.formatText,
                    context.getColorRes(R.color.colorTitleTextLevel2),
                    true,
                    click = false,
                    extra = true
                )
            } else {
                span
            }


            val spannable = SpannableStringBuilder()
            // A goods label is prefixed only when the first goods item is non-null.
            notice.goods?.let {
                if (it.items.size > 0 && it.items[0] != null) {
                    spannable.append(R.string.notice_goods.getStringRes())
                }
            }
            spannable.append(spanText)

            noticeContent.text = spannable
        } else {
            // Summary order is goods label, then video, audio, picture and file labels, then the
            // first goods item's title; for one image and two files this gives picture label, a
            // space, then file label.
            val summary = StringBuilder()
            notice.goods?.also { goods ->
                if (goods.items.size > 0 && goods.items[0] != null) {
                    summary.append(R.string.notice_goods.getStringRes())
                }
            }
            notice.attachment?.let {
                val fileSize = it.files?.size
                val imageSize = it.images?.size
                val audioSize = it.audios?.size
                val videoSize = it.videos?.size

                var fileStr = ""
                var imgStr = ""
                var videoStr = ""
                var audioStr = ""
                if (videoSize != null && videoSize != 0) {
                    videoStr = context.getStringRes(R.string.notice_video) + " "
                }
                if (audioSize != null && audioSize != 0) {
                    audioStr = context.getStringRes(R.string.notice_audio) + " "
                }
                if (imageSize != null && imageSize != 0) {
                    imgStr = context.getStringRes(R.string.notice_picture) + " "
                }
                if (fileSize != null && fileSize != 0) {
                    fileStr = context.getStringRes(R.string.notice_file)
                }
                summary.append(videoStr, audioStr, imgStr, fileStr)
            }
            notice.goods?.also { goods ->
                if (goods.items.size > 0 && goods.items[0] != null) {
                    val item = goods.items[0] as GoodsInfo
                    summary.append(item.title)
                }
            }
            noticeContent.text = summary
        }

        // A vote overrides whatever text was set above with the vote label plus the vote title.
        notice.vote?.let {
            noticeContent.text = "${R.string.notice_vote.getStringRes()}${it.title}"
        }

        // The unread dot needs both the group-level unread flag and this notice not yet read.
        topTopicUnread.setVisible(isUnread && !notice.isRead)
        topTopicLayout.setOnClickListener {
            if (LogUtils.isActivityDestroyed(context as AppCompatActivity)) return@setOnClickListener
            if (!canOperate) {
                ToastUtils.show(context, context.getStringRes(R.string.enter_space_operation_new))
                return@setOnClickListener
            }

            openNotice(coterieId, notice, topTopicUnread)
        }

        addView(topTopicLayout)
    }

    private fun openNotice(coterieId: String, notice: Notice, topTopicUnread: View) {

        // 判断是否到期
        val coterieDetail = CoterieStore.getCoterie(coterieId)

        val userinfo = coterieDetail?.me
        // Expiry blocks only notices posted after the membership expired; with expire_ts 1000, a
        // notice at time 1200 is refused and one at 800 opens.
        if (userinfo != null && userinfo.expired && userinfo.expire_ts < notice.time) {
            ToastUtils.show(context, context.getStringRes(R.string.try_after_renew_pay))
            return
        }
        // 判断圈子封禁
        val coterie = coterieDetail?.space
        // When the coterie or its space is not in the store, the notice is neither marked read nor
        // opened.
        coterie?.also {
            if (it.blocked) {
                ToastUtils.show(context, context.getStringRes(R.string.try_after_unblocked))
                return
            }

            // The notice is marked read and its dot hidden before launching, so the row shows as
            // read on return.
            notice.isRead = true
            topTopicUnread.setVisible(false)

            CoterieDetailActivity.start(
                context as Activity,
                it.identifier,
                notice.topicId,
                source = "from_notice"
            )
        }
    }
}
