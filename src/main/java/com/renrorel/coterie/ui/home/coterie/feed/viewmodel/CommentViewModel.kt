/*
 * Holds the comment editor's state and turns its text into the HTML that is sent when a comment or
 * reply is posted. The submitting flag, selected file and editor text are LiveData owned by
 * CommentRepository and only exposed here, so the setters write straight into the repository's
 * state. Posting is handed to the repository, which returns a Disposable for the caller to keep or
 * dispose. toMentionHtml reads the current editor text, rewrites each UserLinkSpan as an encoded
 * @nickname, converts the result to HTML, then replaces each non-http link with the mention
 * template.
 */
package com.renrorel.coterie.ui.home.coterie.feed.viewmodel

import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.common.UserLinkSpan
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.CommentRepository

import io.reactivex.disposables.Disposable

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.regex.Pattern

import org.jsoup.Jsoup

class CommentViewModel : ViewModel() {
    private val commentRepository = CommentRepository()

    //是否在上传评论
    val submitting: MutableLiveData<Boolean> = commentRepository.postingState

    //评论的文件
    val selectedFile: MutableLiveData<FileData?> = commentRepository.fileLiveData

    //编辑框输入文本
    val commentText: MutableLiveData<SpannableString?> = commentRepository.spannableLiveData

    //帖子评论
    fun submitTopicComment(
        identifier: String,
        topic: Topic,
        commentText: String,
        file: FileData?
    ): Disposable {
        return commentRepository.postComment(identifier, topic, commentText, file)
    }

    //回复帖子评论
    fun submitReplyComment(
        identifier: String,
        comment: CommentReply,
        commentText: String,
        file: FileData?,
        parentId: String?
    ): Disposable {
        return commentRepository.postReply(identifier, comment, commentText, file, parentId)
    }

    fun setCommentText(commentText: SpannableString) {
        this.commentText.value = commentText
    }

    fun setSelectedFile(selected: FileData?) {
        selectedFile.value = selected
    }

    fun setSubmitting(submit: Boolean) {
        submitting.value = submit
    }

    /**
     * Captures the href and the link text of each anchor; the lazy body stops at the first closing
     * tag.
     */
    private val linkPattern = Pattern.compile("<a href=\"([^\"]*)\">((?:(?!</a>).)*?)</a>")

    //@人
    private val mentionPattern =
        Pattern.compile("<a href=\"([^\"]*)\">@(</a><a href=\"\\1\">)((?:(?!</a>).)*?)(</a><a href=\"\\1\">) </a>")


    //@用户转换成html
    fun toMentionHtml(): String {
        val spannable = SpannableStringBuilder()
        var start = 0
        commentText.value?.let {
            val spans = it.getSpans(0, it.length, UserLinkSpan::class.java)
            spans?.forEach { span ->
                val spanStart = it.getSpanStart(span)
                spannable.append(it.subSequence(start, spanStart))
                // The nickname is URL-encoded before it goes into the HTML; it is decoded again
                // when the link is rewritten below.
                val nickname = "@${URLEncoder.encode(span.user.nickname, "utf-8")}"
                val startIndex = spannable.length
                spannable.append(nickname)
                spannable.setSpan(
                    span,
                    startIndex,
                    spannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Text between spans is copied unchanged, so for "hi @Bob!" with one span over
                // "@Bob" the builder gets "hi ", then "@Bob", then "!" after the loop.
                start = it.getSpanEnd(span)
            }
            spannable.append(it.subSequence(start, it.length))
        }
        // Html.toHtml writes strike-through as strike tags, which are renamed to del tags here.
        val comment = Html.toHtml(spannable).replace("<strike>".toRegex(), "<del>")
            .replace("</strike>".toRegex(), "</del>")
        if (comment.isEmpty()) {
            return ""
        }
        // Jsoup reparses with pretty printing off, so the body's inner HTML comes back without
        // added line breaks or indentation.
        val dom = Jsoup.parse(comment.trim())
        dom.outputSettings().apply {
            prettyPrint(false)
        }
        var html = dom.body().html()
        // 不以http开头的链接是@人的链接,按模板重新生成
        val m = linkPattern.matcher(html)
        while (m.find()) {
            val link = m.group(1)
            // Links starting with http stay as ordinary links; any other href is taken as a user
            // link.
            if (!link.startsWith("http")) {
                // The link text is URL-decoded back to the nickname and HTML-escaped before it
                // goes into the template with the href.
                val name = TextUtils.htmlEncode(URLDecoder.decode(m.group(2), "utf-8"))
                val originalMention = m.group(0)
                val mention = String.format(getString(R.string.at_info_template), link, name)
                // The matcher keeps scanning the unchanged original string, while every identical
                // copy of the matched anchor is replaced in the result.
                html = html.replace(originalMention, mention)
            }
        }
        return html
    }
}
