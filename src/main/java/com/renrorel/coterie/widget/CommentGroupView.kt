package com.renrorel.coterie.widget

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.ui.common.buildRichText
import com.renrorel.coterie.utils.CoterieTextUtils

/**
 * A topic card's latest comments, one line each: the author header and the text, with a
 * "watch image" link when the comment has an image. Tapping a line replies to that comment, when
 * [bind] is given a reply action and lines are clickable.
 */
class CommentGroupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = VERTICAL
    }

    fun bind(
        identifier: String,
        comments: List<CommentReply>,
        clickable: Boolean = true,
        onReplyClick: ((CommentReply) -> Unit)? = null,
        onImageClick: ((AttachmentImage) -> Unit)? = null
    ) {
        removeAllViews()
        val textColor = CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
            ?: context.colorOf(R.color.colorTitleTextLevel1)
        comments.forEach { reply ->
            val line = CoterieTextUtils.buildCommentReplyHeader(reply)
            line.append(buildRichText(identifier, CoterieTextUtils.trimLeadingNewlinesAndChar(reply.content, "\n"), textColor))
            reply.attachment?.images?.get("0")?.let { image ->
                line.append(CoterieTextUtils.buildWatchImageText(textColor) { onImageClick?.invoke(image) })
            }
            addView(AppCompatTextView(context).apply {
                text = line
                maxLines = 3
                setPadding(0, dpToPx(context, 2f), 0, dpToPx(context, 2f))
                movementMethod = LinkMovementMethod.getInstance()
                if (clickable && onReplyClick != null) setOnClickListener { onReplyClick(reply) }
                else setOnClickListener { this@CommentGroupView.performClick() }
            })
        }
    }
}
