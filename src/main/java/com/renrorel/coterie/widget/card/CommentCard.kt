/*
 * Binds one CommentReply into a reusable list card: the author's avatar, name, date and badges,
 * rich-text content, the reply group, a tip chip, an optional inline image, the like state and a
 * delete action. The bind entry a(data, payloads) takes one of two routes. A non-empty payload
 * list refreshes only likes, replies and tips and then returns, while an empty list does the full
 * bind. Bind state is shared: the latest comment (whose needLikeAnim flag updateLikes clears), the
 * lazily read coterie space used for blocked checks and theme colour, and imageRequestUrl, which
 * drops image results from an earlier bind of the same card. The member's expired flag decides
 * whether taps show a renew toast or the views get the comment as tag and are passed to b.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.ImageSize
import com.renrorel.coterie.extension.colorOf as appColor
import com.renrorel.coterie.extension.setLevelIcon as bindLevelIcon
import com.renrorel.coterie.extension.setVipName as bindVipName
import com.renrorel.coterie.extension.trimText as cleanText
import com.renrorel.coterie.extension.colorOf as contextColor
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPx as dpToPxInt
import com.renrorel.coterie.extension.truncate as ellipsize
import com.renrorel.coterie.extension.setRoundedBackground
import com.renrorel.coterie.extension.setRoundedBackground as setRoundedSolidBackground
import com.renrorel.coterie.extension.one as singleImageSize
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.renrorel.coterie.ui.home.config.vo.TipRankingHelper
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.showBadge as bindRoleBadge
import com.renrorel.coterie.utils.show as showToast
import com.renrorel.coterie.widget.ClickTextView
import com.renrorel.coterie.widget.CopyPastePopup
import com.renrorel.coterie.widget.ReplyGroupView
import com.renrorel.coterie.widget.ScrollText
import com.renrorel.coterie.widget.TextExtraSpaceContainer2
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.widget.glide.GlideTransforms
import com.renrorel.coterie.widget.loading.LikeAnimView
import com.werb.a.e
import com.werb.library.inject.Inject
import com.werb.library.c_2

import java.util.Locale

/**
 * One holder per comment row. The constructor reads the tip and badge views from containerView at
 * once, so those ids must exist in every layout this card is built with.
 */
class CommentCard(containerView: View) : c_2<CommentReply>(containerView) {

    private val context = containerView.context
    /**
     * Assigned first thing in each bind. updateLikes writes needLikeAnim on it, so updateLikes
     * must only run after a bind has set it, which both callers in the bind method do.
     */
    private lateinit var comment: CommentReply

    /**
     * Evaluated on first access and then kept for the life of the holder. It reads coterieId at
     * that moment, so the first access must come after injection has filled coterieId; later
     * changes to coterieId or to the store's space are not seen here.
     */
    private val coterieLazy by lazy {
        CoterieStore.getCoterie(coterieId)?.space
    }

    /**
     * Built on the first long press of the content and reused for every later one on this holder.
     */
    private val popupLazy by lazy { CopyPastePopup(context) }

    /**
     * The URL of the inline image this card currently expects; results for any other URL are ignored.
     */
    private var imageRequestUrl: String? = null

    /** The tip views' layout colours, put back when a tip total has no ranking style. */
    private val defaultTipTextColors = containerView.findViewById<AppCompatTextView>(ViewIds.commentTip1).textColors
    private val defaultTipBackground = containerView.findViewById<LinearLayout>(ViewIds.commentTipLL).background
    /**
     * The author badge's layout look, captured before any bind changes it. bindTips puts it back
     * when the author's tip total has no ranking style, since a reused holder may still show an
     * earlier comment's styled badge.
     */
    private val defaultBadgeTextColors = containerView.findViewById<EmojiAppCompatTextView>(ViewIds.tuoTaTotal).textColors
    private val defaultBadgeBackground = containerView.findViewById<LinearLayout>(ViewIds.userTuoTaLL).background

    /**
     * Filled by injection under the key "identifier" and empty until then. It is the key for every
     * CoterieStore lookup and is passed to name, rich-text, reply and profile binding.
     */
    @Inject("identifier")
    var coterieId: String = ""
        private set

    /**
     * Done once per holder rather than per bind: the like count text size is fixed at 12 and the
     * like animation view is prepared.
     */
    init {

        containerView.findViewById<ScrollText>(ViewIds.likeScrollText).setTextSize(12f)

        containerView.findViewById<LikeAnimView>(ViewIds.likeAnimLayout).setup()
    }

    /**
     * With payloads, only CommentReply entries are used and any other payload type is ignored.
     * That route returns early, so avatar, name, content, image, delete and click wiring keep what
     * the last full bind set.
     */
    override fun a(data: CommentReply, payloads: List<Any>) {
        this.comment = data

        // mutate() gives this view its own drawable state, so the level-2 card colour filter
        // doesn't spread to other views sharing the same background drawable. The filter is
        // applied on both routes.
        a().findViewById<ReplyGroupView>(ViewIds.replyLayout).background.mutate().setColorFilter(PorterDuffColorFilter(appColor(R.color.colorCardBgLevel2), PorterDuff.Mode.SRC_IN))

        if (data?.user?.role != null) {
            data?.user?.role!!.bindRoleBadge(a().findViewById<AppCompatImageView>(ViewIds.badge), 38)
        }

        if (payloads.isNotEmpty()) {
            payloads.filterIsInstance<CommentReply>().forEach {
                // Payload refresh: like state, reply visibility and reply content come from the
                // payload object, not from data.
                updateLikes(it.liked, it.likeCount, it.needLikeAnim)

                if (it.replies.isEmpty()) {
                    a().findViewById<ReplyGroupView>(ViewIds.replyLayout).visibility = View.GONE
                } else {
                    a().findViewById<ReplyGroupView>(ViewIds.replyLayout).visibility = View.VISIBLE
                    // A tap on a reply image is refused with a toast while the space is blocked.
                    // Otherwise it opens the preview with that single image, starting at its url.
                    // The cast means the card's context must be an Activity.
                    a().findViewById<ReplyGroupView>(ViewIds.replyLayout).bindReplies(coterieId, it.replies, it.total) { attachmentImage ->
                        if (coterieLazy?.blocked == true) {
                            context.showToast(stringOf(context, R.string.try_after_unblocked))
                            return@bindReplies
                        }

                        PhotoPreviewActivity.start(
                            context as Activity,
                            arrayListOf(PhotoPreViewBean(attachmentImage.url, attachmentImage.originalUrl, attachmentImage.title)),
                            attachmentImage.url
                        )
                    }
                }

                bindTips(data)
            }

            return
        }

        a().findViewById<AppCompatImageView>(ViewIds.levelIcon).bindLevelIcon(data?.user)
        // The avatar URL gets a size suffix computed from the avatar view. With no user, avatar or
        // url, an empty string is loaded instead, and the default head drawable is the
        // placeholder.
        GlideLoader.with(a().findViewById<AppCompatImageView>(ViewIds.avatar))
            .load(data.user?.avatar?.url?.let { it + CoterieTextUtils.instance.buildOssSizeSuffix(a().findViewById<AppCompatImageView>(ViewIds.avatar)) } ?: "")
            .transform(e())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(a().findViewById<AppCompatImageView>(ViewIds.avatar))

        updateLikes(data.liked, data.likeCount, data.needLikeAnim)

        // The nickname limit passed to truncate is 10 for VIP users and 11 otherwise. A null
        // result from truncate, or a missing nickname, binds an empty name.
        a().findViewById<EmojiAppCompatTextView>(ViewIds.user_name).bindVipName(data.user?.is_vip == true, data.user?.nickname?.let {
            if (data.user!!.is_vip) {
                ellipsize(it, 10) ?: ""
            } else {
                ellipsize(it, 11) ?: ""
            }
        }
            ?: "", coterieId)

        // Both branches set a colour because the holder is reused. A VIP colour left from an
        // earlier comment would otherwise stay on a non-VIP name.
        if (data.user?.is_vip == true) {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.user_name).setTextColor(appColor(R.color.colorAccent))
        } else {
            a().findViewById<EmojiAppCompatTextView>(ViewIds.user_name).setTextColor(appColor(R.color.colorTitleTextLevel1))
        }

        a().findViewById<EmojiAppCompatTextView>(ViewIds.post_date).text = DateUtils.formatTime(data.createdAt)

        // Content is trimmed first. Null, or text that is empty after trimming, hides the whole
        // content layout, and in that case no long-press handler is attached in this bind.
        val content = data.content?.let { cleanText(it) }
        if (content.isNullOrEmpty()) {
            a().findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).visibility = View.GONE
        } else {
            a().findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).visibility = View.VISIBLE

            // Links and markup are coloured with the space's theme colour, falling back to the
            // accent colour when no theme is set.
            val themeColor = coterieLazy?.theme_color?.color() ?: appColor(R.color.colorAccent)
            val string = RichTextBuilder.buildRichText(coterieId, content, themeColor)
            a().findViewById<ClickTextView>(ViewIds.content).text = string

            // Returning true consumes the long press, so the content's own click handling doesn't
            // also fire after the copy popup opens.
            a().findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).setOnLongClickListener {
                popupLazy.showCopyPopup(a().findViewById<ClickTextView>(ViewIds.content), coterieId, string)
                true
            }

        }

        if (data.replies.isEmpty()) {
            a().findViewById<ReplyGroupView>(ViewIds.replyLayout).visibility = View.GONE
        } else {
            a().findViewById<ReplyGroupView>(ViewIds.replyLayout).visibility = View.VISIBLE
            // The same reply binding as the payload route: hidden when there are no replies,
            // otherwise bound with the blocked check before opening an image preview.
            a().findViewById<ReplyGroupView>(ViewIds.replyLayout).bindReplies(coterieId, data.replies, data.total) { attachmentImage ->
                if (coterieLazy?.blocked == true) {
                    context.showToast(stringOf(context, R.string.try_after_unblocked))
                    return@bindReplies
                }

                PhotoPreviewActivity.start(
                    context as Activity,
                    arrayListOf(PhotoPreViewBean(attachmentImage.url, attachmentImage.originalUrl, attachmentImage.title)),
                    attachmentImage.url
                )
            }
        }

        bindTips(data)

        // Only the attachment image keyed "0" is shown inline. Any other keys in the map are not
        // displayed by this card.
        val image = data.attachment?.images?.get("0")
        if (image != null) {
            // Clearing before the new load stops a recycled holder from showing the previous
            // comment's bitmap while this one loads.
            a().findViewById<AppCompatImageView>(ViewIds.image).setImageBitmap(null) // 先清除一发
            a().findViewById<View>(ViewIds.imageLayout).visibility = View.VISIBLE

            val size = image.singleImageSize()
            // The request is the image url plus a resize parameter built from the card's
            // single-image width and the image's own width and height.
            val requestUrl = image.url + CoterieTextUtils.instance.buildOssResizeParam(size.width, image.width, image.height)
            // Recorded before the load starts so both callbacks can test it. Example: the holder
            // starts loading urlA for comment A, is rebound to comment B and sets urlB; when urlA
            // arrives, imageRequestUrl != urlA and the result is dropped.
            imageRequestUrl = requestUrl
            GlideLoader.with(context)
                .asBitmap()
                .load(requestUrl)
                .apply(GlideTransforms.GlideDefaults.options())
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        if (imageRequestUrl != requestUrl) return
                        // 根据实际解析的图片，动态调整 ImageView 大小
                        val rlp = a().findViewById<View>(ViewIds.imageLayout).layoutParams
                        // The layout takes the decoded bitmap's pixel width and height, so the
                        // shown size follows the resized image returned for requestUrl.
                        rlp.width = resource.width
                        rlp.height = resource.height
                        a().findViewById<AppCompatImageView>(ViewIds.image).setImageBitmap(resource)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        // The same staleness check guards the failure path, so an old request's
                        // error can't put the error image over a newer comment's picture.
                        if (imageRequestUrl != requestUrl) return

                        a().findViewById<AppCompatImageView>(ViewIds.image).setImageResource(R.drawable.img_error)
                    }
                })

            // The GIF marker depends only on the url suffix. Lowercasing with Locale.ROOT keeps
            // the comparison independent of the device locale, so ".GIF" matches too.
            if (image.url.toLowerCase(Locale.ROOT).endsWith(".gif")) {
                a().findViewById<AppCompatImageView>(ViewIds.gif).visibility = View.VISIBLE
            } else {
                a().findViewById<AppCompatImageView>(ViewIds.gif).visibility = View.GONE
            }

            // A new listener is set on each bind, carrying this comment's image and computed size,
            // so a recycled card opens the right picture.
            a().findViewById<View>(ViewIds.imageLayout).setOnClickListener(
                ImageClickListener(
                    image,
                    size,
                )
            )

        } else {
            // Nulling the expected url makes any pending callback from an earlier bind fail its
            // check, so no late bitmap appears on a card without an image.
            imageRequestUrl = null
            a().findViewById<AppCompatImageView>(ViewIds.image).setImageBitmap(null) // 先清除一发
            a().findViewById<View>(ViewIds.imageLayout).visibility = View.GONE
        }

        // Avatar taps do nothing for anonymous comments. Otherwise a fresh store lookup checks
        // blocked first, then expired. If no coterie is found, both checks are skipped and the
        // profile opens as long as the user is present.
        a().findViewById<AppCompatImageView>(ViewIds.avatar).setOnClickListener {
            // 如果是匿名用户的评论，需要做匿名处理
            if (!data.isAnonymous) {
                val coterie = CoterieStore.getCoterie(coterieId)
                if (coterie != null) {
                    if (coterie.space?.blocked == true) {
                        context.showToast(stringOf(context, R.string.try_after_unblocked))
                        return@setOnClickListener
                    }

                    if (coterie.me?.expired == true) {
                        context.showToast(stringOf(context, R.string.try_after_renew_pay))
                        return@setOnClickListener
                    }
                }

                data.user?.apply {
                    ProfileActivity.start(context as Activity, coterieId, this)
                }
            }
        }

        // Delete shows for an admin, for the comment's author, for the user the comment targets,
        // or when the comment's permissions include delete. Example: a plain member whose id
        // equals targetUser.id sees delete on a comment someone else wrote.
        val mine = CoterieStore.getCoterie(coterieId)?.me
        val showDelete = if (mine?.`role` == UserRole.admin) {
            true
        } else {
            if (mine != null && data.user?.id == mine.`id`) {
                true
            } else {
                if (mine != null && data.targetUser?.id == mine.`id`) {
                    true
                } else {
                    data.permissions.contains(Permissions.delete)
                }
            }
        }
        if (showDelete) {
            a().findViewById<AppCompatTextView>(ViewIds.delete).visibility = View.VISIBLE
            // For an expired member, delete only shows the renew toast. Otherwise the comment is
            // put on the view's tag before the view is passed to b.
            if (CoterieStore.getCoterie(coterieId)?.me?.expired == true) {
                a().findViewById<AppCompatTextView>(ViewIds.delete).setOnClickListener {
                    context.showToast(stringOf(context, R.string.try_after_renew_pay))
                }
            } else {
                a().findViewById<AppCompatTextView>(ViewIds.delete).tag = data
                b(a().findViewById<AppCompatTextView>(ViewIds.delete))
            }

        } else {
            a().findViewById<AppCompatTextView>(ViewIds.delete).visibility = View.GONE
        }

        // An expired member gets the renew toast from the card, the content and the like area.
        // Those views are not given the comment as tag on this route.
        if (CoterieStore.getCoterie(coterieId)?.me?.expired == true) {
            // 会员过期时，点击提示续费
            a().setOnClickListener {
                context.showToast(stringOf(context, R.string.try_after_renew_pay))
            }

            a().findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).setOnClickListener {
                context.showToast(stringOf(context, R.string.try_after_renew_pay))
            }

            a().findViewById<LinearLayout>(ViewIds.likeImageLayout).setOnClickListener {
                context.showToast(stringOf(context, R.string.try_after_renew_pay))
            }
        } else {
            // Each of the five views carries the comment as its tag before being passed to b,
            // including the reply group and the tip chip.
            a().tag = data
            a().findViewById<LinearLayout>(ViewIds.likeImageLayout).tag = data
            a().findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout).tag = data
            a().findViewById<ReplyGroupView>(ViewIds.replyLayout).tag = data
            a().findViewById<LinearLayout>(ViewIds.commentTipLL).tag = data

            b(a())
            b(a().findViewById<TextExtraSpaceContainer2>(ViewIds.contentLayout))
            b(a().findViewById<LinearLayout>(ViewIds.likeImageLayout))
            b(a().findViewById<ReplyGroupView>(ViewIds.replyLayout))
            b(a().findViewById<LinearLayout>(ViewIds.commentTipLL))

        }
    }

    /**
     * Binds the comment's tip chip and the author's tip badge. When the coterie isn't found or
     * tips aren't allowed, it returns at once and neither view is changed.
     */
    private fun bindTips(data: CommentReply) {
        val coterie = CoterieStore.getCoterie(coterieId)
        if (coterie?.tip_allowed != true) return

        // The tip chip shows only when both count and score are positive. If colorFor returns
        // null, the label is still set and the layout's colors come back.
        if (data.tipCount > 0 && data.tipScore > 0) {
            // The ranking style is looked up by tip score. Color.parseColor throws
            // IllegalArgumentException if a style's colour string isn't a valid colour.
            val tipStyle = TipRankingHelper.getRankingColor(data.tipScore)
            if (tipStyle != null) {
                a().findViewById<LinearLayout>(ViewIds.commentTipLL)
                    .setRoundedBackground(
                        context.dpToPx(12f),
                        context.dpToPxInt(.5f),
                        context.contextColor(R.color.colorContentText),
                        Color.parseColor(tipStyle.bg_color)
                    )
                // The styled text colour goes to all four tip text views, though only commentTip1
                // and commentTip3 get text here.
                val color: Int

                color = Color.parseColor(tipStyle.text_color)

                a().findViewById<AppCompatTextView>(ViewIds.commentTip1).setTextColor(color)
                a().findViewById<AppCompatTextView>(ViewIds.commentTip2).setTextColor(color)
                a().findViewById<AppCompatTextView>(ViewIds.commentTip3).setTextColor(color)
                a().findViewById<AppCompatTextView>(ViewIds.commentTip4).setTextColor(color)
            } else {
                a().findViewById<LinearLayout>(ViewIds.commentTipLL).background = defaultTipBackground
                listOf(ViewIds.commentTip1, ViewIds.commentTip2, ViewIds.commentTip3, ViewIds.commentTip4)
                    .forEach { a().findViewById<AppCompatTextView>(it).setTextColor(defaultTipTextColors) }
            }
            // commentTip1 shows the tip count and commentTip3 the score formatted by the helper.
            // Example: tipCount 3 with tipScore 50 shows "3" and the helper's text for 50.
            a().findViewById<AppCompatTextView>(ViewIds.commentTip1).text = data.tipCount.toString()
            a().findViewById<AppCompatTextView>(ViewIds.commentTip3).text = TipRankingHelper.formatTipTotal(data.tipScore)
            a().findViewById<LinearLayout>(ViewIds.commentTipLL).visibility = View.VISIBLE

        } else {
            a().findViewById<LinearLayout>(ViewIds.commentTipLL).visibility = View.GONE
        }

        // The author badge is hidden when the comment has no user or the user's total tip outcome
        // is zero or less.
        if (data.user != null) {

            val userInfo = data.user!!
            // The user's tip badge needs a positive total. The label and visibility are set even
            // when no style matches that total, with the layout's look.
            if (userInfo.total_tip_outcome > 0) {
                val style = TipRankingHelper.getRankingColor(userInfo.total_tip_outcome)
                if (style == null) {
                    a().findViewById<AppCompatImageView>(ViewIds.tuoTaAvatar).setImageDrawable(null)
                    a().findViewById<EmojiAppCompatTextView>(ViewIds.tuoTaTotal).setTextColor(defaultBadgeTextColors)
                    a().findViewById<LinearLayout>(ViewIds.userTuoTaLL).background = defaultBadgeBackground
                } else {
                    // A styled badge loads the style's image, with the default head drawable as
                    // placeholder, and paints the style's text and background colours.
                    GlideLoader.with(a().findViewById<AppCompatImageView>(ViewIds.tuoTaAvatar))
                        .load(style.image)
                        .transform(e())
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .into(a().findViewById<AppCompatImageView>(ViewIds.tuoTaAvatar))

                    a().findViewById<EmojiAppCompatTextView>(ViewIds.tuoTaTotal).setTextColor(Color.parseColor(style.text_color))

                    a().findViewById<LinearLayout>(ViewIds.userTuoTaLL)
                        .setRoundedSolidBackground(
                            context.dpToPx(7f),
                            Color.parseColor(style.bg_color)
                        )
                }

                // Label and visibility are set after either branch, so a total with no matching
                // style still shows with the restored layout look.
                a().findViewById<EmojiAppCompatTextView>(ViewIds.tuoTaTotal).text = TipRankingHelper.formatTipTotal(userInfo.total_tip_outcome)
                a().findViewById<LinearLayout>(ViewIds.userTuoTaLL).visibility = View.VISIBLE
            } else {
                a().findViewById<LinearLayout>(ViewIds.userTuoTaLL).visibility = View.GONE
            }
        } else {
            a().findViewById<LinearLayout>(ViewIds.userTuoTaLL).visibility = View.GONE
        }
    }

    /**
     * Updates the like icon and counter. Animated likes play the icon animation and then animate
     * the count. Animated unlikes reset the icon and animate the count back. Otherwise the state
     * is set directly, using the theme colour only for a liked, non-zero count.
     */
    private fun updateLikes(liked: Boolean, likeCount: Int, animate: Boolean) {

        val themeColor = coterieLazy?.theme_color?.color() ?: context.contextColor(R.color.colorAssistText)
        if (animate) {
            if (liked) {
                // The count animation runs in the animation's callback, and only when the counter
                // isn't already in the liked state at that moment, so an already-liked counter
                // isn't animated again.
                a().findViewById<LikeAnimView>(ViewIds.likeAnimLayout).playAnim(themeColor, 0.55f) {
                    if (a().findViewById<ScrollText>(ViewIds.likeScrollText).liked == false) {
                        a().findViewById<ScrollText>(ViewIds.likeScrollText).animateLike(likeCount.toString(), themeColor)
                    }
                }
            } else {
                a().findViewById<LikeAnimView>(ViewIds.likeAnimLayout).setLiked(false, themeColor)

                // A zero count shows the "like" label instead of "0". Example: unliking the only
                // like animates to the label, not to the number 0.
                val likeCountString = if (likeCount == 0) {
                    stringOf(context, R.string.like)
                } else {
                    likeCount.toString()
                }
                a().findViewById<ScrollText>(ViewIds.likeScrollText).animateUnlike(likeCountString, context.contextColor(R.color.colorAssistText))
            }

        } else {

            a().findViewById<LikeAnimView>(ViewIds.likeAnimLayout).setLiked(liked, themeColor)

            // A zero count shows the label in the assist colour even when liked is true. The liked
            // flag is still passed to the counter.
            if (likeCount == 0) {
                a().findViewById<ScrollText>(ViewIds.likeScrollText)
                    .setLikeState(stringOf(context, R.string.like), context.contextColor(R.color.colorAssistText), liked)
            } else if (liked) {
                a().findViewById<ScrollText>(ViewIds.likeScrollText)
                    .setLikeState(likeCount.toString(), themeColor, liked)
            } else {
                a().findViewById<ScrollText>(ViewIds.likeScrollText)
                    .setLikeState(likeCount.toString(), context.contextColor(R.color.colorAssistText), liked)
            }

        }
        // Clearing the flag on the latest bound comment means a later full bind of that same
        // object shows its like state without replaying the animation.
        comment.needLikeAnim = false
    }

    /**
     * Click handler for the inline image. It checks the blocked state from coterieLazy at tap
     * time, not at bind time.
     */
    private inner class ImageClickListener(
        val image: AttachmentImage,
        val imageSize: ImageSize
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            if (coterieLazy?.blocked == true) {
                context.showToast(stringOf(context, R.string.try_after_unblocked))
                return
            }

            // 宽度有效时，把小图 url 一并传给大图预览页面
            PhotoPreviewActivity.start(
                context as Activity,
                arrayListOf(
                    PhotoPreViewBean(
                        image.url,
                        image.originalUrl,
                        image.title
                    )
                ),
                image.url,
                if (imageSize.width > 0) {
                    // Built the same way as the inline request's suffix, from the card width and
                    // the image's own dimensions. When the computed width is zero or less, null is
                    // passed instead.
                    CoterieTextUtils.instance.buildOssResizeParam(imageSize.width, image.width, image.height)
                } else {
                    null
                }
            )
        }
    }

}
