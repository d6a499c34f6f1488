/*
 * Posts a new comment on a topic, or a reply to a comment, each with at most one file attached,
 * and reports the outcome through LiveData, toasts and EventBus. postComment and postReply share
 * one flow. A file whose fileUrl does not start with "http" is first sent through
 * FileUploadRepository, and the uploaded image is attached in its place. The request then goes
 * out. On success the in-memory Topic or CommentReply is updated and an event is posted. Any
 * failure shows its message and sets postingState to false. The caller owns the returned
 * Disposable.
 */
package com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository

import android.text.SpannableString

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.encode
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.showCommentReply
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.CommentAtt
import com.renrorel.coterie.model.CommentBody
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.TopicRequest
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.ReplyAndCommentEvent
import com.renrorel.coterie.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperation
import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.NewToast
import com.renrorel.coterie.widget.toast.PunchToast

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

class CommentRepository {

    /**
     * Success handler for postComment. It shows feedback, sets postingState, changes the passed
     * Topic in place, and later opens the reply view. commentText and file are held here but not
     * read.
     */
    private inner class CommentPostedConsumer(
        private val file: FileData?,
        private val commentText: String,
        private val coterieId: String,
        private val topic: Topic
    ) : Consumer<CommentReply> {
        override fun accept(reply: CommentReply) {
            val spanStr = reply.content
            // When the server returns content, it is formatted into punch_comment_succeed and
            // shown as a score toast, with the content's length passed to buildColoredText.
            spanStr?.let {
                val text =
                    String.format(R.string.punch_comment_succeed.getStringRes(), it)
                PunchToast.showScore(CoterieTextUtils.buildColoredText(coterieId, text, it.length))
            }
            postingState.value = true
            // The count and list change before the event is posted, so subscribers see the new
            // comment already at index 0, ahead of older ones.
            topic.comments_count++
            topic.latest_comments.add(0, reply)
            EventBus.getDefault()
                .post(TopicOperationEvent(topic, TopicOperation.ADD_COMMENT))
            // A null content gets only this generic toast. A blank but non-null content already
            // showed the score toast above, so it gets both.
            if (reply.content.isNullOrBlank())
                ToastUtils.show(
                    MyApp.instance,
                    R.string.topic_comment_success.getStringRes()
                )
            // Waits for NewToast's animation plus display time before opening the reply view. If
            // the top activity is not an AppCompatActivity, nothing opens.
            GlobalScope.launch(Dispatchers.Main) {
                delay(NewToast.animationDuration + NewToast.displayDuration)
                (MyApp.instance.topActivity.get() as? AppCompatActivity)?.showCommentReply(
                    coterieId,
                    reply.pushId
                )
            }
        }
    }

    /**
     * One uploader serves both postComment and postReply.
     */
    private val uploader = FileUploadRepository()
    /**
     * Becomes true after a successful post and false after any failure; neither method sets it
     * before the request starts.
     */
    val postingState = MutableLiveData<Boolean>()

    val fileLiveData = MutableLiveData<FileData?>()
    val spannableLiveData = MutableLiveData<SpannableString?>()
    fun postComment(
        coterieId: String,
        topic: Topic,
        commentText: String,
        file: FileData?
    ): Disposable {

        // A fileUrl starting with "http" counts as already uploaded. A null file or null url gives
        // false, so needUpload is true even with no file, but the file?.let below handles the null
        // file first.
        fun isRemoteFile(): Boolean {
            return file?.fileUrl?.startsWith("http") == true
        }

        // Wrapping the flag in Observable.just lets the optional upload and the create request
        // form one stream with one error path.
        val disposable = Observable.just(!isRemoteFile())
            .flatMap { needUpload ->
                val body = CommentBody(content = commentText.encode())
                file?.let {
                    if (needUpload) {
                        // The upload must return an http url. Otherwise the stream fails with
                        // comment_upload_error, which the error consumer shows as a toast.
                        uploader.upload(coterieId, file).flatMap { img ->
                            if (img.fileUrl?.startsWith("http") == true) {
                                // This overwrites fileName on the caller's FileData object. The
                                // uploaded img, not the local file, is what gets attached.
                                file.fileName = file.title
                                body.attachment =
                                    CommentAtt(arrayListOf(AttachmentImage(0, img)))
                                TopicRequest.createTopicComment(coterieId, topic.id, body)
                                    .compose(RequestHelper.transformer(coterieId))
                            } else
                                Observable.error(Throwable(R.string.comment_upload_error.getStringRes()))
                        }

                    } else {
                        // An already remote file is attached as is, with no upload.
                        file.fileName = file.title
                        body.attachment =
                            CommentAtt(arrayListOf(AttachmentImage(0, file)))
                        TopicRequest.createTopicComment(coterieId, topic.id, body)
                            .compose(RequestHelper.transformer(coterieId))
                    }
                } ?: kotlin.run {
                    // With no file, the comment carries only the encoded text.
                    TopicRequest.createTopicComment(coterieId, topic.id, body)
                        .compose(RequestHelper.transformer(coterieId))
                }

            }
            .compose(RequestHelper.schedulers())
            .subscribe(
                CommentPostedConsumer(
                    file,
                    commentText,
                    coterieId,
                    topic
                ), Consumer {
                    // For a failed upload this shows the comment_upload_error text; for other
                    // failures it shows whatever message the Throwable has.
                    ToastUtils.show(MyApp.instance, it.message)
                    postingState.value = false
                }
            )
        return disposable
    }

    /**
     * Same upload-then-send flow as postComment, but it sends editTopicComment against the parent
     * comment's id. On success the reply is appended to that comment rather than to a topic.
     */
    fun postReply(
        coterieId: String,
        comment: CommentReply,
        commentText: String,
        file: FileData?,
        quoteId: String?
    ): Disposable {

        fun isRemoteFile(): Boolean {
            return file?.fileUrl?.startsWith("http") == true
        }

        val disposable = Observable.just(!isRemoteFile())
            .flatMap { needUpload ->
                val body = CommentBody(content = commentText.encode())
                // A null quoteId leaves body.quote unset.
                quoteId?.let {
                    body.quote = it
                }
                file?.let {
                    if (needUpload) {
                        uploader.upload(coterieId, file).flatMap { img ->
                            if (img.fileUrl?.startsWith("http") == true) {
                                file.fileName = file.title
                                body.attachment =
                                    CommentAtt(arrayListOf(AttachmentImage(0, img)))
                                TopicRequest.editTopicComment(coterieId, comment.id, body)
                                    .compose(RequestHelper.transformer(coterieId))
                            } else
                                Observable.error(Throwable(R.string.comment_upload_error.getStringRes()))
                        }

                    } else {
                        file.fileName = file.title
                        body.attachment =
                            CommentAtt(arrayListOf(AttachmentImage(0, file)))
                        TopicRequest.editTopicComment(coterieId, comment.id, body)
                            .compose(RequestHelper.transformer(coterieId))
                    }
                } ?: kotlin.run {
                    TopicRequest.editTopicComment(coterieId, comment.id, body)
                        .compose(RequestHelper.transformer(coterieId))
                }

            }
            .compose(RequestHelper.schedulers())
            .subscribe(
                Consumer {
                    // Here postingState is set before the toasts, whereas postComment sets it
                    // after them; nothing else differs.
                    postingState.value = true
                    val spanStr = it.content
                    spanStr?.let {
                        val text =
                            String.format(
                                R.string.punch_comment_succeed.getStringRes(),
                                it
                            )
                        PunchToast.showScore(
                            CoterieTextUtils.buildColoredText(coterieId, text, it.length)
                        )
                    }
                    if (it.content.isNullOrBlank())
                        ToastUtils.show(
                            MyApp.instance,
                            R.string.topic_comment_success.getStringRes()
                        )
                    // The reply goes to the end of the list, unlike new comments, which go to the
                    // front. The count rises before ReplyAndCommentEvent is posted.
                    comment.replies.add(it)
                    comment.replyCount++
                    EventBus.getDefault()
                        .post(ReplyAndCommentEvent(comment, ReplyAndCommentOperation.ADD_REPLY, it))
                }, Consumer {
                    // Same failure handling as postComment.
                    ToastUtils.show(MyApp.instance, it.message)
                    postingState.value = false
                }
            )
        return disposable
    }

}
