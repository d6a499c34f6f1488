/*
 * Shows one square tile in a three-column attachment grid. The tile has a dark mask and a preview
 * of the attachment: an image or video cover loaded through Glide, or a type-colored file
 * background with type and size. It also has counters for images, files and videos, each hidden
 * when its count is null. Sizes are fixed once at construction, while each call to a only sets
 * content and a click listener. A tap opens CoterieDetailActivity for the data's topic in the
 * coterie given by the injected id.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.bumptech.glide.load.resource.bitmap.CenterCrop as g
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentMore
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.drawableOf as loadDrawable
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.screenWidth
import com.renrorel.coterie.ui.editor.EditorFileUtils
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.FileTypeColors
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.h
import com.werb.library.c_2

class AttachmentMoreViewHolder(
        containerView: View
) : c_2<AttachmentMore>(containerView) {
    private val context = containerView.context
    /**
     * Row width shared by the three columns: screen width minus 40dp.
     */
    private val maxWidth: Int = context.screenWidth() - context.dp(40f)

    /**
     * Injected under the key identifier and only read when a tap opens the detail screen.
     */
    @field:com.werb.library.inject.Inject("identifier")
    private var coterieId: String = ""

    init {
        // 三列，两个间隔
        val horizontalGap = context.dp(8f)
        // Two 8dp gaps come out of the row before dividing by three; with a 960px row and 24px
        // gaps, (960 - 48) / 3 = 304px per tile, and integer division drops any remainder.
        val width = (maxWidth - horizontalGap * 2) / 3
        containerView.layoutParams.width = width
        containerView.layoutParams.height = width

        (a(ViewIds.Id.mask) as AppCompatImageView).layoutParams.also {
            it.height = width
            it.width = width
        }
        (a(ViewIds.Id.att) as AppCompatImageView).layoutParams.also {
            it.height = width
            it.width = width
        }
    }

    override fun a(data: AttachmentMore, payloads: List<Any>) {
        // The mask is tinted on every call; resColor is the same colorOf extension imported under
        // a second name.
        val maskDrawable = context.loadDrawable(R.drawable.widget_view_feed_file)
        maskDrawable.setColorFilter(resColor(R.color.color_000000_76), PorterDuff.Mode.SRC_IN)

        (a(ViewIds.Id.mask) as AppCompatImageView).background = maskDrawable

        // A null attachment skips the preview. A type that is none of the three also leaves it
        // untouched, so the att view keeps what an earlier call set.
        data.attachment?.let { attachment ->
            when (attachment) {
                is AttachmentImage -> {
                    (a(ViewIds.Id.fileType) as EmojiAppCompatTextView).visibility = View.GONE
                    (a(ViewIds.Id.fileSize) as EmojiAppCompatTextView).visibility = View.GONE
                    // Image and video covers load with a size suffix built from the att view, then
                    // CenterCrop (imported as g) followed by h(3f).
                    GlideLoader.with(a(ViewIds.Id.att) as AppCompatImageView)
                            .load(attachment.url + CoterieTextUtils.buildOssSizeSuffix(a(ViewIds.Id.att) as AppCompatImageView))
                            .transforms(g(), h(3f))
                            .into(a(ViewIds.Id.att) as AppCompatImageView)
                }
                is AttachmentFile -> {
                    (a(ViewIds.Id.fileType) as EmojiAppCompatTextView).visibility = View.VISIBLE
                    (a(ViewIds.Id.fileSize) as EmojiAppCompatTextView).visibility = View.VISIBLE
                    (a(ViewIds.Id.fileType) as EmojiAppCompatTextView).text = FileData.getFileType(attachment.filename)
                    (a(ViewIds.Id.fileSize) as EmojiAppCompatTextView).text = EditorFileUtils.formatSize(attachment.size)
                    // Clearing the Glide request first keeps a picture from an earlier load from
                    // being drawn over the tinted file background.
                    GlideLoader.with(a(ViewIds.Id.att) as AppCompatImageView).clear(a(ViewIds.Id.att) as AppCompatImageView)

                    val fileBg = context.loadDrawable(R.drawable.widget_view_feed_file)
                    // The file type is looked up again from the filename to pick the tint.
                    val color = FileTypeColors.colorFor(FileData.getFileType(attachment.filename))
                    fileBg.setColorFilter(context.colorOf(color), PorterDuff.Mode.SRC_IN)
                    (a(ViewIds.Id.att) as AppCompatImageView).background = fileBg
                }
                is AttachmentVideo -> {
                    (a(ViewIds.Id.fileType) as EmojiAppCompatTextView).visibility = View.GONE
                    (a(ViewIds.Id.fileSize) as EmojiAppCompatTextView).visibility = View.GONE
                    GlideLoader.with(a(ViewIds.Id.att) as AppCompatImageView)
                            .load(attachment.cover + CoterieTextUtils.buildOssSizeSuffix(a(ViewIds.Id.att) as AppCompatImageView))
                            .transforms(g(), h(3f))
                            .into(a(ViewIds.Id.att) as AppCompatImageView)
                }
                else -> {}
            }
        }

        val imageCount = data.imageCount
        // Only null hides the icon and number; a count of zero is still shown as "0".
        val isEmpty = imageCount == null
        if (isEmpty) {
            (a(ViewIds.Id.image) as AppCompatImageView).visibility = View.GONE
            (a(ViewIds.Id.imageCount) as EmojiAppCompatTextView).visibility = View.GONE
        } else {
            (a(ViewIds.Id.image) as AppCompatImageView).visibility = View.VISIBLE
            (a(ViewIds.Id.imageCount) as EmojiAppCompatTextView).visibility = View.VISIBLE
            (a(ViewIds.Id.imageCount) as EmojiAppCompatTextView).text = imageCount.toString()
        }

        val fileCount = data.fileCount
        val isFileEmpty = fileCount == null
        if (isFileEmpty) {
            (a(ViewIds.Id.file) as AppCompatImageView).visibility = View.GONE
            (a(ViewIds.Id.fileCount) as EmojiAppCompatTextView).visibility = View.GONE
        } else {
            (a(ViewIds.Id.file) as AppCompatImageView).visibility = View.VISIBLE
            (a(ViewIds.Id.fileCount) as EmojiAppCompatTextView).visibility = View.VISIBLE
            (a(ViewIds.Id.fileCount) as EmojiAppCompatTextView).text = fileCount.toString()
        }

        val videoCount = data.videoCount
        val isVideoEmpty = videoCount == null
        if (isVideoEmpty) {
            (a(ViewIds.Id.video) as AppCompatImageView).visibility = View.GONE
            (a(ViewIds.Id.videoCount) as EmojiAppCompatTextView).visibility = View.GONE
        } else {
            (a(ViewIds.Id.video) as AppCompatImageView).visibility = View.VISIBLE
            (a(ViewIds.Id.videoCount) as EmojiAppCompatTextView).visibility = View.VISIBLE
            (a(ViewIds.Id.videoCount) as EmojiAppCompatTextView).text = videoCount.toString()
        }

        // The listener is replaced on every call and captures this data; a tap does nothing when
        // the topic is null.
        a().setOnClickListener {
            run {
                data.topic?.let {
                    openDetail(it)
                }
            }
        }
    }

    private fun openDetail(topic: Topic) {
        // The holder's context is cast to Activity, so a view inflated with any other context
        // makes the tap throw ClassCastException.
        CoterieDetailActivity.start(this.context as Activity, coterieId, topic.id)
    }
}
