/*
 * Shows a vertical list of comment replies or lesson comments, each inflated from
 * widget_view_reply, optionally followed by a row with the total comment count. Either bind method
 * first removes all children, stores the image click listener, then adds one row per item. Each
 * row joins a header with a rich-text body. The body is coloured by the theme colour of the
 * coterie found by identifier, and a clickable watch-image text is appended when an image exists.
 * A long press on a row opens one shared copy popup, and a tap is forwarded to this group's
 * performClick.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.ui.common.buildRichText
import com.renrorel.coterie.ui.course.model.LessonComment
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.CopyPastePopup as CopyPopupWindow
import com.renrorel.coterie.widget.EllipsizingTextView2 as EllipsizingTextView

class ReplyGroupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Created on the first long press and then reused by every row, across rebinds too.
     */
    private val pop: CopyPopupWindow by lazy { CopyPopupWindow(context) }

    /**
     * The watch-image span lambdas read this field when clicked, not when built, so they call
     * whichever listener the latest bind stored.
     */
    private var imageClickListener: ((image: AttachmentImage) -> Unit)? = null

    fun bindReplies(identifier: String, replies: List<CommentReply>, commentCount: Int, listener: ((image: AttachmentImage) -> Unit)?) {
        imageClickListener = listener
        removeAllViews()
        // Shows at most 10 rows. With 25 replies and commentCount 25, it adds 10 rows plus a count
        // row showing 25. With commentCount 8, no count row is added.
        replies.take(10).forEach {
            addReplyView(identifier, it)
        }
        if (commentCount > 10) {
            addCommentCountView(commentCount)
        }
    }

    fun bindLessonComments(identifier: String, replies: List<LessonComment>, commentCount: Int, listener: ((image: AttachmentImage) -> Unit)?) {
        imageClickListener = listener
        removeAllViews()
        replies.forEach {
            addLessonCommentView(identifier, it)
        }
        // Has no row cap, and the count row appears only when more comments exist than rows shown.
        // For example, 3 rows with commentCount 7 adds a count row showing 7.
        if (commentCount > replies.size) {
            addCommentCountView(commentCount)
        }
    }


    private fun addReplyView(identifier: String, reply: CommentReply) {
        val view = LayoutInflater.from(context).inflate(
            R.layout.widget_view_reply, this, false
        )
        val commentText = view.findViewById<EllipsizingTextView>(R.id.comment)
        val builder = CoterieTextUtils.instance.buildCommentReplyHeader(reply)
        val theme = CoterieStore.getCoterie(identifier)?.space?.theme_color
        // Falls back to the level-1 title colour when the coterie, its space or its theme colour
        // is null.
        val textColor = theme?.color() ?: getColorRes(R.color.colorTitleTextLevel1)
        val replyContent = buildRichText(identifier, CoterieTextUtils.instance.trimLeadingNewlinesAndChar(reply.content, "\n"), textColor)
        reply.attachment?.let { att ->
            if (!att.images.isNullOrEmpty()) {
                // Only the image stored under key "0" gets a watch-image link. If the map is
                // non-empty but lacks that key, nothing is appended.
                val imageKey = "0"
                att.images?.get(imageKey)?.let { image ->
                    replyContent.append(
                            CoterieTextUtils.instance.buildWatchImageText(textColor) { imageClickListener?.invoke(image) }
                    )
                }
            }
        }


        // The popup receives only the body, without the header. Returning true consumes the long
        // press.
        view.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).setOnLongClickListener {
            pop.showCopyPopup(view.findViewById<EllipsizingTextView>(R.id.comment) as TextView, identifier, replyContent)
            true
        }
        // Forwards the tap to this group, so a click listener set on ReplyGroupView handles taps
        // on any row.
        view.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).setOnClickListener {
            performClick()
        }
        commentText.setEndTextColor(theme)
        // The header comes first, with the body appended to the same builder.
        commentText.text = builder.append(replyContent)
        addView(view)
    }

    private fun addLessonCommentView(identifier: String, comment: LessonComment) {
        val view = LayoutInflater.from(context).inflate(
            R.layout.widget_view_reply, this, false
        )
        val commentText = view.findViewById<EllipsizingTextView>(R.id.comment)
        val builder = CoterieTextUtils.instance.buildLessonCommentHeader(comment)
        val theme = CoterieStore.getCoterie(identifier)?.space?.theme_color
        val textColor = theme?.color() ?: getColor(context, R.color.colorTitleTextLevel1)
        val replyContent = buildRichText(identifier, CoterieTextUtils.instance.trimLeadingNewlinesAndChar(comment.commentStr, "\n"), textColor)
        // Same image rule as in addReplyView: only key "0" is linked.
        comment?.attachment?.let { att ->
            if (!att.images.isNullOrEmpty()) {
                val imageKey = "0"
                att?.images?.get(imageKey)?.let { image ->
                    replyContent.append(
                        CoterieTextUtils.instance.buildWatchImageText(textColor) { imageClickListener?.invoke(image) }
                    )
                }
            }
        }


        view.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).setOnLongClickListener {
            pop.showCopyPopup(view.findViewById<EllipsizingTextView>(R.id.comment) as TextView, identifier, replyContent)
            true
        }
        view.findViewById<TextExtraSpaceContainer2>(R.id.contentLayout).setOnClickListener {
            performClick()
        }
        commentText.setEndTextColor(theme)
        // Unlike reply rows, the joined text is trimmed before it is shown.
        commentText.text = builder.append(replyContent).trim()
        addView(view)
    }

    private fun addCommentCountView(count: Int) {
        val view = LayoutInflater.from(context).inflate(
            R.layout.widget_view_comment_count, this, false
        )
        val commentText = view.findViewById<ClickTextView>(R.id.commentCount)
        // Fills the count into the reply_count format string, for example 37 becomes that string
        // with 37 inserted.
        val countString = String.format(getString(context, R.string.reply_count), count)
        commentText.text = countString
        addView(view)
    }
}
