/*
 * Binds one topic search result: the content becomes rich text in the coterie's theme color, the
 * time and author name are filled in, and an attachment preview is chosen. The older attachment
 * type wins over the newer one, and with neither the thumbnail frame is hidden. Both render
 * methods switch the visibility and backgrounds of the same child views (fileType, file, thumb,
 * video), so each branch resets what an earlier binding of a recycled row may have left. A click
 * opens the coterie detail screen for this topic unless its content is null or empty.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.colorOf as getColorCompat
import com.renrorel.coterie.extension.drawableOf as getDrawableCompat
import com.renrorel.coterie.extension.drawableOf as requireDrawable
import com.renrorel.coterie.model.NewNotifyAtt
import com.renrorel.coterie.model.NotifyAtt
import com.renrorel.coterie.model.SearchTopic
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.FileTypeColors
import com.renrorel.coterie.widget.EllipsizingTextView2 as EllipsizingTextView
import com.renrorel.coterie.widget.glide.GlideApp
import com.werb.library.c_2

class TopicViewHolder(containerView: View) : c_2<SearchTopic>(containerView) {
    private val context = containerView.context

    /**
     * Read both when looking up the theme color at bind time and when the row is clicked.
     */
    @com.werb.library.inject.Inject("identifier")
    var coterieId = ""

    override fun a(data: SearchTopic, payloads: List<Any>) {

        // Leading newlines are stripped before the content is rendered.
        val htmlString = CoterieTextUtils.trimLeadingNewlinesAndChar(data.content, "\n")

        // If the coterie, its space or its theme color is missing, the description view is not
        // touched at all.
        CoterieStore.getCoterie(coterieId)?.let {
            it.space?.let { space ->
                space.theme_color?.let { themeColor ->

                    val richText = RichTextBuilder.buildRichText(coterieId, htmlString, themeColor.color(), false)
                    containerView.findViewById<EllipsizingTextView>(R.id.desc).setEndTextColor(themeColor)

                    // The built rich text is turned into a string and passed to buildSpannedText
                    // together with the theme color.
                    containerView.findViewById<EllipsizingTextView>(R.id.desc).text = CoterieTextUtils.buildSpannedText(richText.toString(), themeColor.color())
                }
            }
        }

        containerView.findViewById<AppCompatTextView>(R.id.time).text = DateUtils.formatTime(data.time)

        // A null user gives null text, which the TextView shows as empty.
        containerView.findViewById<EmojiAppCompatTextView>(R.id.user).text = data.user?.nickname

        // Checked in this order, so a topic with both kinds shows only the older attachment.
        if (data.attachment != null) {
            renderAttachment(data.attachment)
        } else if (data.newAttachment != null) {
            renderNewAttachment(data.newAttachment)
        } else {
            containerView.findViewById<FrameLayout>(R.id.thumbLayout).visibility = View.GONE
        }

        containerView.setOnClickListener {
            // The listener is still installed; it simply does nothing for null or empty content.
            if (data.content.isNullOrEmpty()) {
                return@setOnClickListener
            }
            CoterieDetailActivity.start(context as Activity, coterieId, data.topic.id)
        }
    }

    /**
     * A null attachment hides the whole thumbnail frame.
     */
    private fun renderAttachment(att: NotifyAtt?) {
        if (att == null) {
            containerView.findViewById<FrameLayout>(R.id.thumbLayout).visibility = View.GONE
            return
        }
        containerView.findViewById<FrameLayout>(R.id.thumbLayout).visibility = View.VISIBLE
        // A null type, or any type other than image or file, leaves the frame visible with its
        // children as the last binding set them.
        att.type?.let {
            when (it) {
                NotifyAtt.Type.image -> {
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.fileType).visibility = View.GONE
                    containerView.findViewById<AppCompatImageView>(R.id.file).visibility = View.GONE
                    containerView.findViewById<AppCompatImageView>(R.id.thumb).visibility = View.VISIBLE
                    containerView.findViewById<AppCompatImageView>(R.id.video).visibility = View.GONE
                    // Clears a background such as the audio icon set by renderNewAttachment on a
                    // recycled row, so only the loaded image shows.
                    containerView.findViewById<AppCompatImageView>(R.id.thumb).background = null
                    // The URL is suffixed with a size string built from the thumb view, then
                    // loaded into that same view.
                    GlideApp.with(containerView.findViewById<AppCompatImageView>(R.id.thumb))
                            .load(att.url + CoterieTextUtils.buildOssSizeSuffix(containerView.findViewById<AppCompatImageView>(R.id.thumb)))
                            .transform(com.werb.a.h(3f))
                            .into(containerView.findViewById<AppCompatImageView>(R.id.thumb))
                }
                NotifyAtt.Type.file -> {
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.fileType).visibility = View.VISIBLE
                    containerView.findViewById<AppCompatImageView>(R.id.file).visibility = View.VISIBLE
                    containerView.findViewById<AppCompatImageView>(R.id.thumb).visibility = View.GONE

                    // The generic file icon is tinted with a color looked up from the file type of
                    // the attachment's file name.
                    val mDrawable: Drawable = context.requireDrawable(R.drawable.widget_view_feed_file)
                    mDrawable.setColorFilter(context.getColorCompat(FileTypeColors.colorRes(FileData.getFileType(att.filename))), PorterDuff.Mode.SRC_IN)
                    containerView.findViewById<AppCompatImageView>(R.id.file).background = mDrawable
                    // The same file type string is shown as the label over the icon.
                    containerView.findViewById<EmojiAppCompatTextView>(R.id.fileType).text = FileData.getFileType(att.filename)

                }
                else -> {
                }
            }
        }
    }

    /**
     * Handles the newer attachment type; a null value hides the thumbnail frame, as in
     * renderAttachment.
     */
    private fun renderNewAttachment(att: NewNotifyAtt?) {
        if (att == null) {
            containerView.findViewById<FrameLayout>(R.id.thumbLayout).visibility = View.GONE
            return
        }

        containerView.findViewById<FrameLayout>(R.id.thumbLayout).visibility = View.VISIBLE
        // A null type, or any type other than video or audio, leaves the frame visible with its
        // previous children.
        att.type?.let {

            when (it) {
                NewNotifyAtt.Type.video -> {

                    containerView.findViewById<EmojiAppCompatTextView>(R.id.fileType).visibility = View.GONE
                    containerView.findViewById<AppCompatImageView>(R.id.file).visibility = View.GONE
                    containerView.findViewById<AppCompatImageView>(R.id.thumb).visibility = View.VISIBLE
                    containerView.findViewById<AppCompatImageView>(R.id.video).visibility = View.VISIBLE
                    // The video view shows a video icon as its background.
                    containerView.findViewById<AppCompatImageView>(R.id.video).background = context.getDrawableCompat(R.drawable.svg_notify_video)

                    val video = att.video
                    if (video != null) {
                        // A null ready flag counts as ready, so only an explicit false shows the
                        // placeholder.
                        if (video.ready ?: true) {

                            GlideApp.with(containerView.findViewById<AppCompatImageView>(R.id.thumb))
                                    .load(video.cover + CoterieTextUtils.buildOssSizeSuffix(containerView.findViewById<AppCompatImageView>(R.id.thumb)))
                                    .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(3f))
                                    .into(containerView.findViewById<AppCompatImageView>(R.id.thumb))
                        } else {
                            // Not yet ready: a placeholder URL from AppEnvironment is loaded
                            // instead of the cover, with 2f rather than 3f passed to the second
                            // transform.
                            GlideApp.with(containerView.findViewById<AppCompatImageView>(R.id.thumb))
                                    .load(AppEnvironment.AgreementUrls.videoPlaceholderUrl())
                                    .transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.werb.a.h(2f))
                                    .into(containerView.findViewById<AppCompatImageView>(R.id.thumb))
                        }
                    } else {
                        // a video attachment without video data hides the thumbnail area
                        containerView.findViewById<FrameLayout>(R.id.thumbLayout).visibility = View.GONE
                    }

                }

                // Audio has no image to load, so the thumb shows a fixed drawable and the video
                // view is reused for a voice icon.
                NewNotifyAtt.Type.audio -> {

                    containerView.findViewById<EmojiAppCompatTextView>(R.id.fileType).visibility = View.GONE
                    containerView.findViewById<AppCompatImageView>(R.id.file).visibility = View.GONE
                    containerView.findViewById<AppCompatImageView>(R.id.thumb).visibility = View.VISIBLE
                    containerView.findViewById<AppCompatImageView>(R.id.video).visibility = View.VISIBLE
                    containerView.findViewById<AppCompatImageView>(R.id.thumb).background = null
                    // Clearing cancels any pending Glide load and removes its image, so a cover
                    // from an earlier binding cannot cover the audio drawable set next.
                    GlideApp.with(containerView.findViewById<AppCompatImageView>(R.id.thumb)).clear(containerView.findViewById<AppCompatImageView>(R.id.thumb))
                    containerView.findViewById<AppCompatImageView>(R.id.thumb).background = context.getDrawableCompat(R.drawable.svg_notify_audio)
                    // The overlay slot gets the voice icon rather than the video icon.
                    containerView.findViewById<AppCompatImageView>(R.id.video).background = context.getDrawableCompat(R.drawable.svg_audio_voice)
                }

                else -> {
                }
            }
        }

    }
}
