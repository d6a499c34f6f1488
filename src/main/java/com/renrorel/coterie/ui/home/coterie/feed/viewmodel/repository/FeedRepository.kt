/*
 * Sends a tip, optionally with text and one attachment, either as a new comment on a topic
 * (addTip) or onto an existing comment (addReply). Both methods build a JSON body that always
 * holds a "tip" object, then pick a request path: tip only, text only, an attachment that already
 * has an http url, or an attachment uploaded first through fileUploader. On success the in-memory
 * Topic or CommentReply is changed in place (lists, counters, tip ranking) and an event is posted
 * on the default EventBus. On failure the error message is toasted, and the shared submitting flag
 * reports the outcome.
 */
package com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as contextString
import com.renrorel.coterie.extension.plainText
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.CommentAtt
import com.renrorel.coterie.model.CommentBody
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Tip
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.CommentRequest
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.ReplyAndCommentEvent
import com.renrorel.coterie.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.disposables.Disposable
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus

class FeedRepository {

    /**
     * Used only when an attachment's fileUrl does not start with "http"; one instance serves both
     * methods.
     */
    private val fileUploader = FileUploadRepository()
    /**
     * Within this class it is written only in the subscribe callbacks: true after a successful
     * response, false after an error, and never before the request starts.
     */
    val submitting = MutableLiveData<Boolean>()

    /**
     * Posts a tip, and any comment, on topic.id through CommentRequest.createComment. The returned
     * Disposable is the caller's to dispose. tipToken is later passed to toInt(), so it must be an
     * integer string, because toInt throws on anything else.
     */
    fun addTip(
            coterie: String,
            topic: Topic,
            tipToken: String,
            tipCurrency: String,
            commentContent: String?,
            attachment: FileData?
    ): Disposable {
        // The same json object is reused by whichever branch runs; with tipToken "5" and
        // tipCurrency "X" it starts as {"tip":{"token":"5","currency":"X"}}.
        val json = JsonObject()
        val tip = JsonObject()
        tip.addProperty("token", tipToken)
        tip.addProperty("currency", tipCurrency)
        json.add("tip", tip)

        // The decision is wrapped in just() so that every branch can return an Observable from
        // flatMap. noComment is true only when the content is null or "" and there is no
        // attachment; "" with an attachment still takes the comment path.
        return io.reactivex.Observable.just(commentContent.isNullOrEmpty() && attachment == null)
                .flatMap { noComment ->
                    if (noComment) {
                        // Only the tip is sent, without a comment
                        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                json.toString())
                        CommentRequest
                                .createComment(coterie, topic.id, body)
                                .compose(RequestHelper.requestTransformer(coterie))
                    } else {
                        // This branch is also reached with null content when an attachment exists,
                        // in which case the body text becomes "".
                        val content = commentContent
                                ?.run(String::plainText)
                                ?: ""
                        val commentBody = CommentBody(content)
                        if (attachment != null) {
                            val fileUrl = attachment.fileUrl
                            // An attachment with a remote url is sent as is, otherwise it is uploaded first
                            if (fileUrl?.run { this.startsWith("http") } == true) {
                                // fileName is copied from title before the attachment is
                                // serialized into the body.
                                attachment.fileName = attachment.title
                                val attachments = arrayListOf(AttachmentImage(0, attachment))
                                commentBody.attachment = CommentAtt(attachments)
                                // The key "comments" holds a single serialized CommentBody object,
                                // giving {"tip":{...},"comments":{...}}.
                                json.add("comments", Gson().toJsonTree(commentBody))
                                val reqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                        json.toString())
                                CommentRequest
                                        .createComment(coterie, topic.id, reqBody)
                                        .compose(RequestHelper.requestTransformer(coterie))
                            } else {
                                // Success is judged by attachment.fileUrl read after the upload,
                                // not by the value the upload emits. If the url now starts with
                                // http the comment is sent; otherwise the chain errors.
                                fileUploader.upload(coterie, attachment).flatMap {
                                    if (it.run { attachment.fileUrl?.startsWith("http") } == true) {
                                        attachment.fileName = attachment.title
                                        commentBody.attachment = CommentAtt(arrayListOf(AttachmentImage(0, attachment)))
                                        json.add("comments", Gson().toJsonTree(commentBody))
                                        val reqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                                json.toString())
                                        CommentRequest
                                                .createComment(coterie, topic.id, reqBody)
                                                .compose(RequestHelper.requestTransformer(coterie))
                                    } else {
                                        // The error carries a localized message, so the error
                                        // callback below shows it as a toast.
                                        io.reactivex.Observable.error<CommentReply>(Throwable(contextString(R.string.comment_upload_error)))
                                    }
                                }
                            }
                        } else {
                            // Text-only path: the CommentBody gets no attachment before
                            // serialization.
                            json.add("comments", commentBody.run(Gson()::toJsonTree))
                            val reqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                    json.toString())
                            CommentRequest
                                    .createComment(coterie, topic.id, reqBody)
                                    .compose(RequestHelper.requestTransformer(coterie))
                        }
                    }
                }
                .compose(RequestHelper.schedulerTransformer())
                .subscribe({ comment ->
                    submitting.value = true
                    // apply runs this block on the default EventBus, so the post at the end goes
                    // to that bus.
                    EventBus.getDefault().apply {
                        // An empty id means the request carried no comment
                        if (comment.id.isNotEmpty()) {
                            // A real comment is put at the front of latest_comments, and
                            // comments_count grows by one.
                            topic.latest_comments.add(0, comment)
                            topic.comments_count = topic.comments_count + 1
                        }
                        // The topic total grows on every success, even for a tip-only request; for
                        // example, 30 plus tipToken "5" gives 35.
                        topic.sum_tip_outcome = topic.sum_tip_outcome.plus(tipToken.toInt())
                        // The tip list is touched only when CoterieStore knows the current user
                        // for this coterie. Otherwise only the totals above change, and the event
                        // is still posted.
                        CoterieStore.getCoterie(coterie)?.me?.let { me ->
                            topic.tips?.let {
                                // When the list holds more than 21 entries it is left unchanged,
                                // with nothing added and no existing tip raised.
                                if (it.size <= 21) {
                                    // The current user appears at most once, because a repeat tip
                                    // raises the existing entry instead of adding a new one.
                                    val tip = it.firstOrNull { tip -> tip.tipper.id == me.id }
                                    if (tip == null) {
                                        // A first tip from this user adds an entry with an empty
                                        // id and raises sum_tip_count; a repeat tip, such as 10
                                        // plus 5 giving 15, leaves the count alone.
                                        it.add(Tip("", tipToken.toInt(), me, emptyList()))
                                        topic.sum_tip_count = topic.sum_tip_count + 1
                                    } else {
                                        tip.outcome = tip.outcome + tipToken.toInt()
                                    }
                                    if (it.size > 1) {
                                        // The list is kept ordered by outcome, highest first;
                                        // sortWith is stable, so ties keep their previous order.
                                        it.sortWith(compareByDescending(Tip::outcome))
                                    }
                                }
                            } ?: run {
                                // With no list yet, a new one is created that holds only this tip.
                                topic.tips = arrayListOf(Tip("", tipToken.toInt(), me, emptyList()))
                                topic.sum_tip_count = topic.sum_tip_count + 1
                            }
                        }

                        // ADD_COMMENT is posted even when only a tip was sent, with the tip amount
                        // as outcome.
                        post(TopicOperationEvent(topic, TopicOperation.ADD_COMMENT,
                                outcome = tipToken.toInt()))
                    }
                }, {
                    // On any error the flag goes false, and a toast appears only when the
                    // throwable has a message.
                    submitting.value = false
                    it.message?.run {
                        ToastUtils.show(MyApp.instance, this)
                    }
                })
    }


    /**
     * Same flow as addTip, but it targets an existing comment through CommentRequest.editComment
     * on comment.id. Unlike addTip, it has no size limit on the tip list, it appends replies at
     * the end, and it posts a ReplyAndCommentEvent.
     */
    fun addReply(
            coterie: String,
            comment: CommentReply,
            tipToken: String,
            tipCurrency: String,
            commentContent: String?,
            attachment: FileData?
    ): Disposable {
        // The body starts with the same "tip" object as in addTip, and "comments" is added only on
        // the reply paths.
        val json = JsonObject()
        val tip = JsonObject()
        tip.addProperty("token", tipToken)
        tip.addProperty("currency", tipCurrency)
        json.add("tip", tip)

        // noComment is true only for null or "" content with no attachment; in that case the
        // request carries just the tip.
        return io.reactivex.Observable.just(commentContent.isNullOrEmpty() && attachment == null)
                .flatMap { noComment ->
                    if (noComment) {
                        // Only the tip is sent, without a reply
                        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                json.toString())
                        // A tip-only request still goes through editComment with the comment's id.
                        CommentRequest
                                .editComment(coterie, comment.id, body)
                                .compose(RequestHelper.requestTransformer(coterie))
                    } else {
                        // null content paired with an attachment becomes "" here.
                        val content = commentContent?.run(String::plainText) ?: ""
                        val commentBody = CommentBody(content)
                        if (attachment != null) {
                            val fileUrl = attachment.fileUrl
                            // An attachment with a remote url is sent as is, otherwise it is uploaded first
                            if (fileUrl?.run { this.startsWith("http") } == true) {
                                attachment.fileName = attachment.title
                                val attachments = arrayListOf(AttachmentImage(0, attachment))
                                commentBody.attachment = CommentAtt(attachments)
                                json.add("comments", Gson().toJsonTree(commentBody))
                                val reqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                        json.toString())
                                CommentRequest
                                        .editComment(coterie, comment.id, reqBody)
                                        .compose(RequestHelper.requestTransformer(coterie))
                            } else {
                                // As in addTip, success after the upload is judged by
                                // attachment.fileUrl starting with "http"; otherwise the chain
                                // fails with the localized upload error.
                                fileUploader.upload(coterie, attachment).flatMap {
                                    if (it.run { attachment.fileUrl?.startsWith("http") } == true) {
                                        attachment.fileName = attachment.title
                                        commentBody.attachment = CommentAtt(
                                                arrayListOf(AttachmentImage(0, attachment)))
                                        json.add("comments", Gson().toJsonTree(commentBody))
                                        val reqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                                json.toString())
                                        CommentRequest
                                                .editComment(coterie, comment.id, reqBody)
                                                .compose(RequestHelper.requestTransformer(coterie))
                                    } else {
                                        io.reactivex.Observable.error<CommentReply>(Throwable(contextString(R.string.comment_upload_error)))
                                    }
                                }
                            }
                        } else {
                            // Text-only reply: the body is serialized without an attachment.
                            json.add("comments", commentBody.run(Gson()::toJsonTree))
                            val reqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                    json.toString())
                            CommentRequest
                                    .editComment(coterie, comment.id, reqBody)
                                    .compose(RequestHelper.requestTransformer(coterie))
                        }
                    }
                }
                .compose(RequestHelper.schedulerTransformer())
                .subscribe({ reply ->
                    submitting.value = true
                    EventBus.getDefault().apply {
                        // An empty id means the request carried no reply
                        if (reply.id.isNotEmpty()) {
                            // A real reply is appended after the existing replies, and replyCount
                            // grows by one.
                            comment.replies.add(reply)
                            comment.replyCount = comment.replyCount + 1
                        }
                        // sumTipOutcome grows by the tip amount whether or not a reply came back.
                        comment.sumTipOutcome = comment.sumTipOutcome.plus(tipToken.toInt())
                        CoterieStore.getCoterie(coterie)?.me?.let { me ->
                            comment.tips?.let {
                                val tip = it.firstOrNull { tip -> tip.tipper.id == me.id }
                                if (tip == null) {
                                    it.add(Tip("", tipToken.toInt(), me, emptyList()))
                                    comment.sumTipCount = comment.sumTipCount + 1
                                } else {
                                    tip.outcome = tip.outcome + tipToken.toInt()
                                }
                                // With two or more entries the tips are re-ranked by outcome,
                                // highest first.
                                if (it.size > 1) {
                                    it.sortWith(compareByDescending(Tip::outcome))
                                }
                            } ?: run {
                                // With no tips yet, the list is created with this single tip, and
                                // sumTipCount goes up by one.
                                comment.tips = arrayListOf(Tip("", tipToken.toInt(), me, emptyList()))
                                comment.sumTipCount = comment.sumTipCount + 1
                            }
                        }
                        // The reply is passed as null when its id is empty, so listeners can tell
                        // a tip-only result from a real reply.
                        post(ReplyAndCommentEvent(comment, ReplyAndCommentOperation.ADD_REPLY,
                                if (reply.id.isEmpty()) null else reply,
                                outcome = tipToken.toInt()))
                    }
                }, {
                    // Failure clears the flag; a null message shows no toast.
                    submitting.value = false
                    it.message?.run {
                        ToastUtils.show(MyApp.instance, this)
                    }
                })
    }

}
