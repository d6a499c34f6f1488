/*
 * Renders one notification row in a list: sender avatar and role badge, a title that wraps at a
 * computed character count, rich body and topic text, an attachment thumbnail or file icon, the
 * relative time, and a read or unread background. A full bind runs the helpers in a fixed order,
 * because bindAttachment only fills a placeholder topic when bindBodyAndTopic has left the topic
 * text blank. A bind with payloads skips all of this and only repaints the background. Taps on the
 * avatar open a profile, and taps on the row open the notification's redirect and then post a
 * NewNotifyHolder event. Every view is looked up again through itemView.findViewById on each bind,
 * so the helpers share no cached views, only the context, the injected identifier and
 * maxTitleLength.
 */
package com.renrorel.coterie.widget.card

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.PorterDuff
import android.os.Handler
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.extension.drawableOf as getDrawableCompat
import com.renrorel.coterie.extension.mutableDrawableOf as getTintableDrawable
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.notDoubleClick
import com.renrorel.coterie.extension.nullToEmpty
import com.renrorel.coterie.extension.truncate
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.NewNotify
import com.renrorel.coterie.model.NewNotifyHelper
import com.renrorel.coterie.model.NotifyAttachmentInfo
import com.renrorel.coterie.model.NotifyAttachmentInfoType
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.network.bindToLifecycle
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.notify.NewNotifyHolder
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.FileTypeColors
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.EllipsizingTextView2 as EllipsizingTextView
import com.renrorel.coterie.widget.LinkMovementHelper
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.inject.Inject
import com.werb.library.c_2

class NotifyCardHolder(containerView: View) : c_2<NewNotify>(containerView) {

    private val context = containerView.context
    /**
     * Stays an empty string until injection fills it; it is then passed to CoterieStore,
     * RichTextBuilder and ProfileActivity, so those lookups depend on the injection running before
     * the first bind.
     */
    @Inject("identifier")
    private val identifier: String = ""
    /**
     * Starts at 14 but is overwritten on every full bind by buildContentText, so the initial value
     * is never used for splitting.
     */
    private var maxTitleLength = 14

    /**
     * Has two paths. A non-empty payload list means only the read state changed. An empty list
     * rebinds the whole row. The full path casts context to AppCompatActivity twice, so the holder
     * must be created from such an activity or the cast throws.
     */
    @SuppressLint("CheckResult")
    override fun a(data: NewNotify, payloads: List<Any>) {
        // Each NewNotify payload sets the background from its own read state, so with several
        // payloads the last one decides the color. Payloads of other types are ignored, and if
        // none match, nothing is repainted.
        if (payloads.isNotEmpty()) {
            payloads.filterIsInstance<NewNotify>()
                    .forEach {
                        if (!NewNotifyHelper.isRead(it)) {
                            itemView.setBackgroundColor(context.getColorCompat(R.color.color_00bcb8_3))
                        } else {
                            itemView.setBackgroundColor(context.getColorCompat(R.color.colorWindowBg))
                        }
                    }
        } else {
            // Requires both interact and its avatar. In that case the avatar and badge are shown
            // and the plain icon and avatar group are hidden. Without them all four are hidden, so
            // a recycled row never keeps a previous sender's avatar.
            if (data.interact != null && data.interact?.avatar != null) {
                itemView.findViewById<AppCompatImageView>(ViewIds.id.avatar).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(ViewIds.id.icon).visibility = View.GONE
                itemView.findViewById<View>(ViewIds.id.avatarLayoutGroup).visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(ViewIds.id.badge).visibility = View.VISIBLE

                GlideLoader.with(context)
                        .load(data.interact?.avatar + CoterieTextUtils.instance.buildOssSizeSuffix(itemView.findViewById<AppCompatImageView>(ViewIds.id.avatar)))
                        .placeholder(R.drawable.svg_select_user_head_img_default_img)
                        .transform(com.werb.a.e())
                        .into(itemView.findViewById<AppCompatImageView>(ViewIds.id.avatar))
                // The !! is only reached inside the branch that checked interact for null, so it
                // cannot throw here.
                LogUtils.showRoleBadge(
                        LogUtils.toUserRole(data.interact!!.role),
                        itemView.findViewById<AppCompatImageView>(ViewIds.id.badge),
                        44)
            } else {
                itemView.findViewById<AppCompatImageView>(ViewIds.id.avatar).visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(ViewIds.id.icon).visibility = View.GONE
                itemView.findViewById<View>(ViewIds.id.avatarLayoutGroup).visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(ViewIds.id.badge).visibility = View.GONE
            }

            // The click checks memberId when it fires, not at bind time, so a notification without
            // a member id gives a tap that does nothing.
            itemView.findViewById<AppCompatImageView>(ViewIds.id.avatar)
                    .notDoubleClick(1000)
                    .subscribe {
                        if (data.interact != null && !data.interact?.memberId.isNullOrEmpty()) {
                            val userInfo = UserInfo()
                            userInfo.id = data.interact?.memberId
                            ProfileActivity.start(
                                    itemView.findViewById<AppCompatImageView>(ViewIds.id.avatar).context as Activity,
                                    identifier,
                                    userInfo)
                        }
                    }.bindToLifecycle(context as AppCompatActivity)

            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.title).apply {
                text = buildContentText(data)
            }

            // Must run before bindAttachment, which reads the topic text set here to decide
            // whether to put in a per-type placeholder.
            bindBodyAndTopic(data)
            bindAttachment(data.attachment)

            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.time).text = DateUtils.formatTime(data.createTime)
            // A null or empty redirect makes the tap a no-op. Otherwise the deep link is handled
            // first and the NewNotifyHolder event follows on the default EventBus 500 ms later,
            // posted through a Handler created on the binding thread.
            itemView.findViewById<ConstraintLayout>(ViewIds.id.container)
                    .notDoubleClick(1000)
                    .subscribe {
                        val redirect = data.redirect
                        if (redirect.isNullOrEmpty()) {
                            return@subscribe
                        }
                        val handler = DeeplinkHandler(itemView.findViewById<ConstraintLayout>(ViewIds.id.container).context)
                        handler.handleDeepLink(redirect)
                        Handler().postDelayed({
                            org.greenrobot.eventbus.EventBus.getDefault().post(NewNotifyHolder(data))
                        }, 500)
                    }.bindToLifecycle(context as AppCompatActivity)

            // Uses the same two colors as the payload path, so a full bind and a partial bind
            // paint a given read state identically.
            if (!NewNotifyHelper.isRead(data)) {
                itemView.setBackgroundColor(context.getColorCompat(R.color.color_00bcb8_3))

            } else {
                itemView.setBackgroundColor(context.getColorCompat(R.color.colorWindowBg))

            }
            itemView.tag = data
            val deleteView = itemView.findViewById<AppCompatTextView>(ViewIds.id.delete)
            b(deleteView)
        }
    }

    /**
     * Estimates how many characters fit on one title line from the measured width of one
     * character. Longer content is split into two lines, preferring a break right after the
     * sender's nickname. An "ask" info icon is appended when the notification carries ask text.
     */
    private fun buildContentText(notify: NewNotify): SpannableStringBuilder {
        val text = SpannableStringBuilder()
        val content = NewNotifyHelper.getContent(notify)
        val oneWidth = itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.title).measureCharWidth()
        LogUtils.log("one width = $oneWidth")
        // The reserved widths depend on whether an attachment thumbnail takes space. For example,
        // a 1080 px screen at density 3 with a 42 px character gives (1080 - 570 - 36) / 42 = 11
        // characters with an attachment, and (1080 - 330 - 36) / 42 = 17 without.
        val hasImageWidth = screenWidth(context) - (dpToPx(context, 190f))
        val notHasImageWidth = screenWidth(context) - (dpToPx(context, 110f))
        //最大字数（正常一行显示的字数）
        maxTitleLength = if (notify.attachment != null) {
            ((hasImageWidth - (dpToPx(context, 12f))) / oneWidth).toInt()
        } else {
            ((notHasImageWidth - (dpToPx(context, 12f))) / oneWidth).toInt()
        }
        // Content that fits, or content with no nickname to anchor on, is appended unchanged as a
        // single line.
        if (content.length > maxTitleLength) {
            val nickName = notify.interact?.nickname
            if (nickName != null) {
                // break the line after the nickname, or at the line length when it can't be found
                val index = content.indexOf(nickName)
                // When the nickname is found, head is the content up to and including it, passed
                // through truncate with maxTitleLength - 1. The second line then starts right
                // after the nickname and is trimmed.
                val head: String = if (index < 0) {
                    ""
                } else {
                    truncate(content.substring(0, index + nickName.length), maxTitleLength - 1)
                }
                // A nickname not found in the content leaves head empty, so the split falls back
                // to a hard cut. For example, 20 characters with a limit of 11 become 11
                // characters, a newline, and the remaining 9.
                if (head.isEmpty()) {
                    text.append(content.substring(0, maxTitleLength))
                    text.append("\n" + content.substring(maxTitleLength))
                } else {
                    text.append(head)
                    text.append("\n" + content.substring(index + nickName.length).trim())
                }
            } else {
                text.append(content)
            }
        } else {
            text.append(content)
        }

        // The dialog text is read again from the notification at tap time rather than captured
        // here. A context that is not an AppCompatActivity makes the tap do nothing.
        val ask = NewNotifyHelper.getAskText(notify)
        if (ask.isNotEmpty()) {
            val container = itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.title)
            // A TextView needs a movement method before a clickable span inside it reacts to taps.
            container.movementMethod = LinkMovementHelper()
            text.append(" ").append(CoterieTextUtils.instance.buildImageSpan(context.getDrawableCompat(R.drawable.svg_tip_info)) {
                (itemView.context as? AppCompatActivity)?.supportFragmentManager?.also { fm ->
                    AskDialog.newInstance().apply {
                        content(NewNotifyHelper.getAskText(notify))
                        setCancelableOnTouch(true)
                    }.show(fm, AskDialog::class.java.simpleName)
                }
            })
        }
        return text
    }

    /**
     * Measures one sample character with the view's own paint, so the estimate follows the title's
     * text size and typeface.
     */
    private fun TextView.measureCharWidth(): Float {
        return paint.measureText("发")
    }

    /**
     * Fills the ellipsizing body and the topic line. Each view is shown only when its built text
     * is non-empty.
     */
    @SuppressLint("CheckResult")
    private fun bindBodyAndTopic(notify: NewNotify) {

        val index = itemView.findViewById<EllipsizingTextView>(ViewIds.id.body)

        val coterie = CoterieStore.getCoterie(identifier)

        // A coterie that is not in CoterieStore, or one without a space, passes null as the end
        // color.
        index.setEndTextColor(coterie?.space?.theme_color)

        //根据有没有头像设置它的最大宽度
        if (itemView.findViewById<RelativeLayout>(ViewIds.id.avatarLayout).visibility == View.VISIBLE) {
            // Reserves 198 dp when the avatar layout is visible and 112 dp otherwise. On a 1080 px
            // screen at density 3 that leaves 486 px or 744 px of fixed width.
            index.setFixedWidth(
                    screenWidth(itemView.context) -
                            (dpToPx(itemView.context, 85f + 113f)))

        } else {
            index.setFixedWidth(
                    screenWidth(itemView.context) -
                            (dpToPx(itemView.context, 27f + 85f)))
        }
        val bodyText = NewNotifyHelper.getBodyText(notify).nullToEmpty()

        val body = RichTextBuilder.buildRichText(
                identifier = identifier,
                text = bodyText,
                color = index.currentTextColor
        )

        // When attachment info exists, a "watch image" link is appended after the body text. That
        // link alone is enough to make the body view visible.
        val imageData = NewNotifyHelper.getAttachmentInfo(notify)

        if (imageData != null) {

            body.append(CoterieTextUtils.instance.buildWatchImageText(context.getColorCompat(R.color.colorAccent)) {
                openPhotoPreview(imageData.url)
            })
        }

        index.setVisible(body.isNotEmpty())
        index.text = body

        val textView = itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.topic)

        // This text can still be blank after this step; bindAttachment then checks exactly this
        // text before adding a placeholder.
        val topic = RichTextBuilder.buildRichText(
                identifier = identifier,
                text = NewNotifyHelper.getTopicText(notify).nullToEmpty(),
                color = textView.currentTextColor
        )
        textView.setVisible(topic.isNotEmpty())
        textView.text = topic

    }

    /**
     * Launches the preview with a one-entry list that holds the URL, which is also passed as the
     * current item. Nothing happens when the context is not an Activity.
     */
    private fun openPhotoPreview(url: String) {
        if (context is Activity) {
            PhotoPreviewActivity.start(
                context, arrayListOf(PhotoPreViewBean(url, "0")), url
            )
        }
    }


    /**
     * A null attachment, or a type outside image, file, audio and video, hides the whole thumbnail
     * frame. Each known type sets the visibility of every child it uses, so views left over from a
     * recycled row are reset.
     */
    private fun bindAttachment(file: NotifyAttachmentInfo?) {
        if (file != null) {
            // Clearing first cancels any Glide request still targeting this recycled thumbnail, so
            // a late image from an earlier row cannot land in it.
            GlideLoader.with(context).clear(itemView.findViewById<AppCompatImageView>(ViewIds.id.thumb))
            itemView.findViewById<FrameLayout>(ViewIds.id.thumbLayout).visibility = View.VISIBLE
            when (file.type) {
                NotifyAttachmentInfoType.image.value -> {
                    //隐藏文件相关
                    itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.fileType).visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.file).visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.default_file).visibility = View.GONE

                    itemView.findViewById<AppCompatImageView>(ViewIds.id.thumb).apply {
                        visibility = View.VISIBLE
                        background = null
                        itemView.findViewById<AppCompatImageView>(ViewIds.id.video).visibility = View.GONE

                        // The URL gets a size suffix computed from this view before loading, and a
                        // center crop is applied before the second transform.
                        GlideLoader.with(context).load(file.url + CoterieTextUtils.instance.buildOssSizeSuffix(this))
                                .transform(*arrayOf(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(3f)))
                                .into(this)
                    }
                    // Sets the placeholder text only when bindBodyAndTopic left the topic blank.
                    // It does not change the topic's visibility.
                    itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.topic).apply {
                        if (text.isBlank()) {
                            setText(context.getStringRes(R.string.image_notify))
                        }
                    }
                }
                NotifyAttachmentInfoType.file.value -> {
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.file).apply {
                        visibility = View.VISIBLE
                        itemView.findViewById<AppCompatImageView>(ViewIds.id.thumb).visibility = View.GONE
                        itemView.findViewById<AppCompatImageView>(ViewIds.id.video).visibility = View.GONE

                        // The file icon is tinted with a color looked up from the file type
                        // derived from the MIME type. The mutable drawable keeps the tint from
                        // reaching other users of the same resource.
                        val drawable = getTintableDrawable(context, R.drawable.widget_view_feed_file)
                        drawable.setColorFilter(context.getColorCompat(FileTypeColors.instance.colorFor(FileData.getFileTypeByMimeType(file.contentType))), PorterDuff.Mode.SRC_IN)
                        background = drawable
                    }
                    FileData.getFileTypeByMimeType(file.contentType).let {
                        // The "?" file type shows the generic default icon in place of the type
                        // label.
                        if (it == "?") {
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.default_file).visibility = View.VISIBLE
                            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.fileType).visibility = View.GONE
                        } else {
                            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.fileType).visibility = View.VISIBLE
                            itemView.findViewById<AppCompatImageView>(ViewIds.id.default_file).visibility = View.GONE
                            itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.fileType).text = it
                        }
                    }
                    itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.topic).apply {
                        if (text.isBlank()) {
                            setText(context.getStringRes(R.string.file_notify))
                        }
                    }
                }
                NotifyAttachmentInfoType.audio.value -> {
                    itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.fileType).visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.file).visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.default_file).visibility = View.GONE

                    // No image is loaded for audio. The thumb only gets a fixed background, and
                    // the overlay view shows the voice icon.
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.thumb).apply {
                        visibility = View.VISIBLE
                    }
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.video).apply {
                        visibility = View.VISIBLE
                    }
                    val audioBackgroundDrawable = context.getDrawableCompat(R.drawable.svg_audio_voice)

                    itemView.findViewById<AppCompatImageView>(ViewIds.id.thumb).setBackgroundDrawable(null)
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.thumb).setBackgroundDrawable(context.getDrawableCompat(R.drawable.svg_notify_audio))
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.video).setBackgroundDrawable(audioBackgroundDrawable)

                    itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.topic).apply {
                        if (text.isBlank()) {
                            setText(context.getStringRes(R.string.audio_notify))
                        }
                    }

                }
                NotifyAttachmentInfoType.video.value -> {
                    itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.fileType).visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.file).visibility = View.GONE
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.default_file).visibility = View.GONE

                    // Video shows the overlay play icon above a thumbnail loaded from the
                    // attachment URL with the same crop and size suffix as images.
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.video).apply {
                        background = context.getDrawableCompat(R.drawable.svg_notify_video)
                    }
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.video).apply {
                        visibility = View.VISIBLE
                    }
                    itemView.findViewById<AppCompatImageView>(ViewIds.id.thumb).apply {
                        visibility = View.VISIBLE
                        background = null

                        GlideLoader.with(context).load(file.url + CoterieTextUtils.instance.buildOssSizeSuffix(this))
                                .transform(*arrayOf(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(3f)))
                                .into(this)
                    }
                    itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.topic).apply {
                        if (text.isBlank()) {
                            setText(context.getStringRes(R.string.video_notify))
                        }
                    }
                }
                else -> {

                    // The frame is made visible before the type switch, so an unknown type has to
                    // hide it again here.
                    itemView.findViewById<FrameLayout>(ViewIds.id.thumbLayout).visibility = View.GONE

                }
            }

        } else {
            itemView.findViewById<FrameLayout>(ViewIds.id.thumbLayout).visibility = View.GONE

        }
    }
}
