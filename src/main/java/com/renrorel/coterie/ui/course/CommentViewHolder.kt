/*
 * Binds one LessonComment into a row of the lesson comment list: role badge, level icon, avatar,
 * name, post date, comment text with its reply prefix, nested replies and at most one attached
 * image. Beyond the comment itself, the row reads the coterie that CoterieStore returns for
 * identifier, which supplies the theme color for rich text and the admin and expired flags that
 * govern the delete button. Each optional section sets its visibility in both branches, so a
 * reused row never keeps the previous comment's state. Taps go to the profile screen, the photo
 * preview via ImageClickListener, or RenewPromptClickListener.
 */
package com.renrorel.coterie.ui.course

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.bumptech.glide.request.target.SimpleTarget as f
import com.bumptech.glide.request.transition.Transition as d
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.setVipName as bindUserName
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.setLevelIcon
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.singleImageSize
import com.renrorel.coterie.extension.trimText
import com.renrorel.coterie.extension.truncate as truncateByLength
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.renrorel.coterie.ui.course.model.LessonComment
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.ClickTextView
import com.renrorel.coterie.widget.ReplyGroupView
import com.renrorel.coterie.widget.TextExtraSpaceContainer2
import com.renrorel.coterie.widget.glide.GlideLoader
import com.renrorel.coterie.widget.glide.GlideTransforms
import com.werb.a.e
import com.werb.library.c_2

/**
 * comment view holder
 */
@com.werb.library.link.LayoutID(R.layout.layout_comment_item)
class CommentViewHolder(
    containerView: View
) : c_2<LessonComment>(containerView) {

    /**
     * Internal so ImageClickListener can reach it; it is cast to Activity when starting screens,
     * so the row must be inflated with an Activity context or the casts throw ClassCastException.
     */
    internal val context = containerView.context


    /**
     * Key of the current coterie, passed to CoterieStore lookups, name binding, rich text, reply
     * binding and the profile screen.
     */
    @field:com.werb.library.inject.Inject("identifier")
    var identifier: String = ""

    override fun a(): View = containerView

    /**
     * Payloads are never read, so every call rebinds the whole row from data.
     */
    override fun a(data: LessonComment, payloads: List<Any>) {

        val likeLayout: LinearLayout = containerView.findViewById(ViewIds.Id.likeImageLayout)
        // The like area is hidden for every lesson comment, whatever the data holds.
        likeLayout.setVisible(false)
        val delete: AppCompatTextView = containerView.findViewById(ViewIds.Id.delete)
        delete.text = getStringRes(R.string.delete)
        // With no role the badge view is hidden in this binding.
        val badge: AppCompatImageView = containerView.findViewById(ViewIds.Id.badge)
        val role = data.memberInfo.role
        if (role != null) {
            badge.visibility = View.VISIBLE
            LogUtils.showRoleBadge(role, badge, 38)
        } else {
            badge.visibility = View.GONE
        }


        val avatar: AppCompatImageView = containerView.findViewById(ViewIds.Id.levelIcon)
        avatar.setLevelIcon(data.memberInfo)
        GlideLoader
            .with(containerView.findViewById<View>(ViewIds.Id.avatar))
            .load(data.memberInfo.avatar.url + CoterieTextUtils.instance.buildOssSizeSuffix(containerView.findViewById(ViewIds.Id.avatar) as AppCompatImageView))
            .transform(e())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(containerView.findViewById<AppCompatImageView>(ViewIds.Id.avatar))


        val usernameView: EmojiAppCompatTextView = containerView.findViewById(ViewIds.Id.user_name)
        val isVip = data.memberInfo?.is_vip ?: false
        // The length limit passed to truncate is 10 for VIP members and 11 otherwise; a null
        // nickname gives an empty name.
        val username = data.memberInfo?.nickname?.let { truncateByLength(it, if (isVip) 10 else 11) } ?: ""
        usernameView.bindUserName(
            isVip,
            username,
            identifier
        )

        // Runs after bindUserName, so this color is the one left on the view: accent for VIP,
        // level-1 title color for everyone else.
        if (isVip) {
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.Id.user_name).setTextColor(getColorRes(R.color.colorAccent))
        } else {
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.Id.user_name).setTextColor(getColorRes(R.color.colorTitleTextLevel1))
        }


        val postDate: EmojiAppCompatTextView = containerView.findViewById(ViewIds.Id.post_date)
        // createTime is widened to Double because that is what formatTime takes.
        postDate.text = DateUtils.formatTime(data.createTime.toDouble())

        val replyPrefixText = CoterieTextUtils.instance.buildLessonReplyPrefix(data)

        val coterie = CoterieStore.getCoterie(identifier)
        // Falls back to the level-1 title color when the coterie, its space or its theme_color is
        // missing; the chosen color is handed to the rich text builder.
        val color = if (coterie != null && coterie.space != null && coterie.space!!.theme_color != null) {
            coterie.space!!.theme_color!!.color()
        } else {
            getColorRes(R.color.colorTitleTextLevel1)
        }
        // A null commentStr skips trimText and goes to the leading-newline trim as null; the
        // result may then be null or empty.
        val spanContent = RichTextBuilder.buildRichText(identifier, CoterieTextUtils.instance.trimLeadingNewlinesAndChar(data.commentStr?.let { trimText(it) }, "\n"), color)

        // The content area shows if either part has text, so a reply with an empty body still
        // shows its prefix; the prefix is followed by the rich text and the whole is trimmed.
        if (!spanContent.isNullOrEmpty() || replyPrefixText.isNotEmpty()) {
            containerView.findViewById<TextExtraSpaceContainer2>(ViewIds.Id.contentLayout).visibility = View.VISIBLE
            val content = replyPrefixText.append(spanContent)
            containerView.findViewById<ClickTextView>(ViewIds.Id.content).text = content.trim()
        } else {
            containerView.findViewById<TextExtraSpaceContainer2>(ViewIds.Id.contentLayout).visibility = View.GONE
        }

        // A null or empty children list hides the replies; otherwise they are bound with
        // replyCount, and tapping a reply image previews that single image.
        if (data.children.isNullOrEmpty()) {
            containerView.findViewById<ReplyGroupView>(ViewIds.Id.replyLayout).visibility = View.GONE
        } else {

            containerView.findViewById<ReplyGroupView>(ViewIds.Id.replyLayout).visibility = View.VISIBLE
            containerView.findViewById<ReplyGroupView>(ViewIds.Id.replyLayout).bindLessonComments(
                identifier,
                data.children,
                data.replyCount
            ) {
                PhotoPreviewActivity.start(
                    context as Activity,
                    arrayListOf(PhotoPreViewBean(it.url, it.originalUrl, it.fileSize)),
                    it.url
                )

            }
        }


        // Only the image stored under key "0" is shown; any other entries are ignored.
        val image = data.attachment?.images?.get("0")
        if (image != null) {
            // Clearing first keeps a reused row from showing the previous comment's picture while
            // the new one loads.
            containerView.findViewById<AppCompatImageView>(ViewIds.Id.image).setImageBitmap(null)
            containerView.findViewById<View>(ViewIds.Id.imageLayout).visibility = View.VISIBLE
            // The computed width is used both in the load URL and later by ImageClickListener for
            // the preview.
            val imageSize = singleImageSize(image)
            GlideLoader.with(containerView.findViewById<AppCompatImageView>(ViewIds.Id.image))
                .asBitmap()
                .load(image.url + CoterieTextUtils.instance.buildOssResizeParam(imageSize.width, image.width, image.height))
                .apply(GlideTransforms.GlideDefaults.options())
                .into(object : f<Bitmap>() {

                    // The layout takes the decoded bitmap's pixel size, so the frame matches the
                    // resized image the URL requested.
                    override fun onResourceReady(resource: Bitmap, transition: d<in Bitmap>?) {
                        val layout = containerView.findViewById<View>(ViewIds.Id.imageLayout)
                        val layoutParams = layout.layoutParams
                        layoutParams.width = resource.width
                        layoutParams.height = resource.height

                        containerView
                            .findViewById<AppCompatImageView>(ViewIds.Id.image).setImageBitmap(resource)
                    }

                    // On failure the error drawable replaces the cleared image; the layout keeps
                    // its earlier size.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        containerView
                            .findViewById<AppCompatImageView>(ViewIds.Id.image)
                            .setImageResource(R.drawable.img_error)
                    }
                })
            // The match ignores case, so both "a.gif" and "a.GIF" show the GIF marker.
            if (image.url.lowercase().endsWith(".gif")) {
                containerView.findViewById<AppCompatImageView>(ViewIds.Id.gif).visibility = View.VISIBLE
            } else {
                containerView.findViewById<AppCompatImageView>(ViewIds.Id.gif).visibility = View.GONE
            }
            containerView.findViewById<View>(ViewIds.Id.imageLayout).setOnClickListener(
                ImageClickListener(image, imageSize, this)
            )
        } else {
            containerView.findViewById<AppCompatImageView>(ViewIds.Id.image).setImageBitmap(null)
            containerView.findViewById<View>(ViewIds.Id.imageLayout).visibility = View.GONE
        }


        // Tapping the avatar opens the author's profile for this coterie.
        containerView.findViewById<AppCompatImageView>(ViewIds.Id.avatar).apply {
            setOnClickListener {
                ProfileActivity.start(
                    this@CommentViewHolder.context as Activity,
                    identifier,
                    data.memberInfo
                )
            }
        }
        // Delete appears only when the current member is an admin of this coterie; the coterie is
        // fetched again rather than reusing the earlier lookup.
        if (CoterieStore.getCoterie(identifier)?.me?.isAdmin() == true) {
            containerView.findViewById<AppCompatTextView>(ViewIds.Id.delete).visibility =
                View.VISIBLE
            // An expired admin gets the renew prompt instead of the delete action.
            if (CoterieStore.getCoterie(identifier)?.me?.expired == true) {
                containerView.findViewById<AppCompatTextView>(ViewIds.Id.delete)
                    .setOnClickListener(RenewPromptClickListener)
            } else {
                containerView.findViewById<AppCompatTextView>(ViewIds.Id.delete).run {
                    // The comment is set as the tag before b is called, the same tag-then-b order
                    // used for the root, content and reply views below.
                    tag = data
                    b(this)
                }
            }
        } else {
            containerView.findViewById<AppCompatTextView>(ViewIds.Id.delete).visibility = View.GONE
        }
        // Tags are reset on every bind, so a reused view always carries the comment it currently
        // shows.
        containerView.tag = data
        containerView.findViewById<TextExtraSpaceContainer2>(ViewIds.Id.contentLayout).tag = data
        containerView.findViewById<ReplyGroupView>(ViewIds.Id.replyLayout).tag = data

        b(containerView)
        b(containerView.findViewById<TextExtraSpaceContainer2>(ViewIds.Id.contentLayout))
        b(containerView.findViewById<ReplyGroupView>(ViewIds.Id.replyLayout))
    }

}
