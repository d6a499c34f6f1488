/*
 * Binds one comment reply into a list row: the author's avatar, role badge and nickname, the date,
 * rich-text content, at most one image, the like control, the tip-ranking chip and a delete
 * button. The row is filled by a full bind, or by a partial bind when payloads are present, which
 * refreshes only likes and tip ranking. Theme color, tip permission and delete rights all come
 * from the coterie that `CoterieStore` returns for `coterieId`. `bindLikes` writes to the `reply`
 * field, so `a` must assign it before any like update.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renrorel.coterie.R
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.setVipName as applyNickname
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.setRoundedBackground
import com.renrorel.coterie.extension.one as singleImageSize
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.extension.truncate
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.showBadge as showRoleBadge
import com.renrorel.coterie.widget.CopyPastePopup as CopyPopupWindow
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.widget.glide.GlideTransforms
import com.werb.library.inject.Inject
import com.werb.library.c_2
import kotlinx.android.synthetic.main.item_comment_reply.view.*
import java.util.Locale

class CommentReplyHolder(containerView: View) : c_2<CommentReply>(containerView) {
    private val context = containerView.context
    private val pop by lazy { CopyPopupWindow(context) }
    @Inject("identifier")
    var coterieId = ""
    /**
     * Set first thing in `a`; `bindLikes` clears its `needLikeAnim` flag, so it must not run
     * before the first bind.
     */
    private lateinit var reply: CommentReply
    /**
     * Kept between binds so that the previous bitmap request can be cleared when this holder is
     * reused for another reply.
     */
    private var imageTarget: SimpleTarget<Bitmap>? = null

    /**
     * Runs once per inflated view, not per bind, so the like views start from a reset state with
     * 12sp text.
     */
    init {
        containerView.likeScrollText.setTextSize(12f)
        containerView.likeAnimLayout.reset()
    }

    override fun a(data: CommentReply, payloads: List<Any>) {
        reply = data
        data.user?.let {
            it.role?.let { role ->
                role.showRoleBadge(containerView.badge, 38)
            }
        }
        // Partial update: only likes and tip ranking are refreshed
        if (payloads.isNotEmpty()) {
            // Only `CommentReply` payloads count, and each one is applied in order, so the last
            // one decides the final like and tip state. The early return keeps avatar, text and
            // image untouched; only the badge above was rebound.
            for (e in payloads.filterIsInstance<CommentReply>()) {
                bindLikes(e.liked, e.likeCount, e.needLikeAnim)
                bindTipRanking(e)
            }
            return
        }

        // A missing avatar URL loads an empty string, so the placeholder drawable remains visible.
        GlideLoader.with(containerView.avatar)
            .load(data.user?.avatar?.url?.let { it + CoterieTextUtils.buildOssSizeSuffix(containerView.avatar) } ?: "")
            .transform(com.werb.a.e())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(containerView.avatar)

        bindLikes(data.liked, data.likeCount, data.needLikeAnim)

        // The nickname is cut with a limit of 10 for VIP users and 11 for others, and the VIP flag
        // also picks the accent or level-2 title color below.
        containerView.user_name.applyNickname(
            data.user?.is_vip ?: false,
            data.user?.nickname?.truncate(
                max = if (data.user?.is_vip == true) 10 else 11
            ) ?: "",
            coterieId)
        if (data.user?.is_vip == true) {
            containerView.user_name.setTextColor(colorOf(R.color.colorAccent))
        } else {
            containerView.user_name.setTextColor(colorOf(R.color.colorTitleTextLevel2))
        }

        bindTipRanking(data)

        containerView.post_date.text = DateUtils.formatDate(data.created_at)

        val prefix = CoterieTextUtils.buildCommentReplyPrefix(data)

        // The coterie theme color tints the rich text; without a theme the level-2 title color is
        // used.
        val contentColor = CoterieStore.getCoterie(coterieId)?.space?.theme_color?.color()
            ?: colorOf(R.color.colorTitleTextLevel2)
        val rawContent =
            RichTextBuilder.buildRichText(coterieId, CoterieTextUtils.trimLeadingNewlinesAndChar(data.content, "\n"), contentColor)
        // The row shows when either the prefix or the body is non-empty. The copy popup receives
        // `rawContent`, so the prefix is never copied, and returning false leaves the long press
        // unconsumed.
        if (!TextUtils.isEmpty(rawContent) || !TextUtils.isEmpty(prefix)) {
            containerView.contentLayout.visibility = View.VISIBLE
            val content = prefix.append(rawContent)
            containerView.contentLayout.setOnLongClickListener {
                pop.showCopyPopup(containerView.content, coterieId, rawContent)
                false
            }
            containerView.content.setText(content)
        } else {
            containerView.contentLayout.visibility = View.GONE
        }

        // Clearing the old target stops a slow load for the previous reply from landing in this
        // recycled row.
        imageTarget?.let { Glide.with(context).clear(it) }
        val images = data.attachments?.images
        // Both branches start with the image hidden; only an entry under key "0" makes it visible,
        // so any other images are not shown.
        if (images == null) {
            containerView.image.setImageBitmap(null)
            containerView.imageLayout.visibility = View.GONE
        } else {
            containerView.image.setImageBitmap(null)
            containerView.imageLayout.visibility = View.GONE
            images["0"]?.let { media ->
                containerView.image.setImageBitmap(null)
                containerView.imageLayout.visibility = View.VISIBLE
                // The size from `singleImageSize` feeds both the OSS resize parameter for the load
                // and the one passed to the preview.
                val imgSize = media.singleImageSize()
                imageTarget = Glide.with(context).asBitmap().load(media.url +
                        CoterieTextUtils.buildOssResizeParam(imgSize.width, media.width, media.height))
                    .apply(GlideTransforms.GlideDefaults.options().centerCrop())
                    .into(object: SimpleTarget<Bitmap>(){
                        // The frame is resized to the decoded bitmap's own pixel size, so the
                        // downscaled image sets the visible dimensions.
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            containerView.imageLayout.apply {
                                layoutParams.width = resource.width
                                layoutParams.height = resource.height
                            }
                            containerView.image.setImageBitmap(resource)
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            containerView.image.setImageResource(R.drawable.img_error)
                        }
                    })
                // `Locale.ROOT` keeps lowercasing independent of the device language, so "PIC.GIF"
                // still matches ".gif".
                val endWithGif = media.url.toLowerCase(Locale.ROOT).endsWith(".gif")
                if (endWithGif) containerView.gif.visibility = View.VISIBLE
                else containerView.gif.visibility = View.GONE
                // The preview gets the full URL plus a resize parameter, or null when the computed
                // width is zero or negative.
                containerView.imageLayout.setOnClickListener {
                    PhotoPreviewActivity.start(context as Activity,
                        arrayListOf(PhotoPreViewBean(media.url, media.original_pic, media.fileSize)),
                        media.url,
                        if (imgSize.width <= 0) null
                        else CoterieTextUtils.buildOssResizeParam(imgSize.width, media.width, media.height))
                }
            }
        }

        // The reply is stored as the tag before each `b` call on the row, like area, content area
        // and, further down, the delete button.
        containerView.tag = data
        containerView.likeImageLayout.tag = data
        b(containerView)
        b(containerView.likeImageLayout)
        containerView.contentLayout.tag = data
        b(containerView.contentLayout)

        containerView.avatar.setOnClickListener {
            data.user?.let { user ->
                ProfileActivity.start(context as Activity, coterieId, user)
            }
        }

        // The button is hidden first and stays hidden when the coterie or its permission list is
        // null. It shows for a `delete_topic_and_comment` grant, when the current member wrote the
        // reply or its parent, or when the reply carries `Permissions.delete`.
        containerView.delete.visibility = View.GONE
        val coterie = CoterieStore.getCoterie(coterieId)
        if (coterie != null) {
            coterie.permissions?.let {
                val isCreator = CoterieStore.getCoterie(coterieId)?.me
                if (it.contains(Permissions.delete_topic_and_comment.name)
                    || (isCreator != null && data.user?.id == isCreator.id)
                    || (isCreator != null && data.parent_user?.id == isCreator.id)
                    || data.permissions.contains(Permissions.delete)) {
                    containerView.delete.visibility = View.VISIBLE
                    containerView.delete.tag = data
                    b(containerView.delete)
                } else {
                    containerView.delete.visibility = View.GONE
                }
            }
        }

    }

    /**
     * Runs only when the coterie allows tips. With a positive `total_tip_outcome` the chip shows
     * the formatted total. When `getRankingColor` returns null, the icon and colors keep their
     * earlier values, but the text and visibility are still set.
     */
    private fun bindTipRanking(reply: CommentReply) {
        val isTipAllowed = CoterieStore.getCoterie(coterieId)?.tip_allowed ?: false
        if (isTipAllowed) {
            if (reply.user != null) {
                if (reply.user!!.total_tip_outcome > 0) {
                    TipRankingHelper.getRankingColor(reply.user!!.total_tip_outcome)?.also {
                        GlideLoader.with(containerView.tuoTaAvatar)
                            .load(it.image)
                            .transform(com.werb.a.e())
                            .placeholder(R.drawable.svg_select_user_head_img_default_img)
                            .into(containerView.tuoTaAvatar)

                        // Both colors are parsed from strings in the ranking entry, so they must
                        // be in a format `Color.parseColor` accepts.
                        containerView.tuoTaTotal.setTextColor(Color.parseColor(it.text_color))
                        containerView.userTuoTaLL.setRoundedBackground(
                            dp(7f),
                            Color.parseColor(it.bg_color)
                        )
                    }
                    containerView.tuoTaTotal.text =
                        TipRankingHelper.formatTipTotal(reply.user!!.total_tip_outcome)
                    containerView.userTuoTaLL.visibility = View.VISIBLE
                } else {
                    containerView.userTuoTaLL.visibility = View.GONE
                }
            } else {
                containerView.userTuoTaLL.visibility = View.GONE
            }
        }
    }

    /**
     * Without animation, a count of 0 shows the "like" string in grey. A count of 5 shows "5", in
     * the theme color when liked and in grey when not.
     */
    private fun bindLikes(isLiked: Boolean, count: Int, animated: Boolean) {
        val color = CoterieStore.getCoterie(coterieId)?.space?.theme_color?.color()
            ?: context.colorRes(R.color.color_C3C3C3)
        if (!animated) {
            containerView.likeAnimLayout.setLiked(isLiked, color)
            if (count == 0) {
                containerView.likeScrollText.setLikeState(context.stringRes(R.string.like),
                    context.colorRes(R.color.color_C3C3C3), isLiked)
            } else {
                if (isLiked) {
                    containerView.likeScrollText.setLikeState("$count", color, isLiked)
                } else {
                    containerView.likeScrollText.setLikeState("$count",
                        context.colorRes(R.color.color_C3C3C3), isLiked)
                }
            }
        } else {
            if (isLiked) {
                // The count animates after the heart animation, at 0.55f, and only if the text is
                // not already marked liked, so repeated binds do not play it twice.
                containerView.likeAnimLayout.playAnim(color, 0.55f) {
                    if (containerView.likeScrollText.liked == false) {
                        containerView.likeScrollText.animateLike("$count", color)
                    }
                }
            } else {
                containerView.likeAnimLayout.setLiked(false, color)
                // An unlike that drops the count to 0 animates back to the "like" string instead
                // of "0".
                val text = if (count == 0) context.stringRes(R.string.like) else "$count"
                containerView.likeScrollText.animateUnlike(text,
                    context.colorRes(R.color.color_C3C3C3))
            }
        }
        // The flag is cleared on the bound reply, so a later full rebind shows the static state
        // instead of replaying the animation.
        reply.needLikeAnim = false
    }
}
