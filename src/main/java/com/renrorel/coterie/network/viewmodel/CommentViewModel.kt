/*
 * Wraps CommentRepository calls for liking, deleting and loading comments and replies, and hands
 * each Rx subscription to RequestHelper.addDisposable with this view model as owner. Results reach
 * the caller only through callbacks; the view model holds no observable state. Likes show a score
 * toast before the callback. Deletes signal only on completion. In refresh mode, list loads zip a
 * one-item probe before the cursor with the page after it.
 */
package com.renrorel.coterie.network.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CommentsResponse
import com.renrorel.coterie.api.response.RepliesResponse
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.repository.CommentRepository
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.toast.PunchToast
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.BiFunction

class CommentViewModel: BaseViewModel2() {

    private val commentRepos = CommentRepository()

    /**
     * Returns a new CommentViewModel whatever modelClass is asked for, through an unchecked cast.
     */
    class ViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CommentViewModel() as T
        }
    }

    fun likeComment(like: Boolean, identifier: String, commentId: String, block: () -> Unit) {
        RequestHelper.addDisposable(commentRepos.likeComment(like, identifier, commentId).subscribe({ response ->
            if (like) {
                // If the response or its score is null, return@subscribe leaves the lambda early,
                // so neither the toast nor block() runs.
                val content = String.format(MyApp.instance.resString(R.string.punch_like_succeed), response?.score ?: return@subscribe)
                // The third argument is the score's character count, or 0 when absent; a score of
                // "+5" passes 2.
                PunchToast.showScore(CoterieTextUtils.buildColoredText(identifier, content, response.score?.length ?: 0))
            }

            // When unliking, block always runs on a response; when liking, it runs only if a score
            // came back.
            block()
        }) {
            // todo 异常处理
        }, this)
    }

    fun likeReply(like: Boolean, identifier: String, replyID: String, block: () -> Unit) {
        RequestHelper.addDisposable(commentRepos.likeReply(like, identifier, replyID).subscribe({ response ->
            if (like) {
                // As in likeComment, a missing response or score skips both the toast and block().
                val content = String.format(MyApp.instance.resString(R.string.punch_like_succeed), response?.score ?: return@subscribe)
                PunchToast.showScore(CoterieTextUtils.buildColoredText(identifier, content, response.score?.length ?: 0))
            }

            block()
        }) {
            // todo 异常处理
        }, this)
    }

    fun deleteComment(identifier: String, commentId: String, block: () -> Unit) {
        // Emitted items are ignored and block runs only from onComplete, so a delete that fails
        // never calls it.
        RequestHelper.addDisposable(commentRepos.deleteComment(identifier, commentId).subscribe({
        }, {
            // todo 异常处理
        }, {
            block()
        }), this)
    }

    fun deleteReply(identifier: String, replyId: String, block: () -> Unit) {
        RequestHelper.addDisposable(commentRepos.deleteReply(identifier, replyId).subscribe({
        }, {
            // todo 异常处理
        }, {
            block()
        }), this)
    }

    fun loadComments(identifier: String, topicId: String, cursor: String?, isRefresh: Boolean, isFirst: (isNull: Boolean) -> Unit, succeed: (data: CommentsResponse) -> Unit, complete: () -> Unit) {
        if (isRefresh) {
            // Both requests start together and zip waits for one result from each. The first asks
            // with a null argument, 1 and the cursor; the second fetches from the cursor. Only
            // afterList reaches succeed; beforeList just drives isFirst(false) when it holds
            // comments. isFirst is never called with true.
            RequestHelper.addDisposable(Observable.zip(commentRepos.fetchComments(identifier, topicId, null, 1, cursor) as ObservableSource<CommentsResponse>,
                    commentRepos.fetchComments(identifier, topicId, cursor) as ObservableSource<CommentsResponse>, BiFunction { beforeList, afterList ->
                        if (beforeList.comments.isNotEmpty()) {
                            isFirst(false)
                        }

                        afterList
                    }).compose(RequestHelper.applySchedulers()).subscribe({ data: CommentsResponse ->
                complete()
                succeed(data)
            }) {
                complete()
                // todo 异常处理
            }, this)
        } else {
            // A plain page load makes one request and never calls isFirst.
            RequestHelper.addDisposable(commentRepos.fetchComments(identifier, topicId, cursor).subscribe({ data: CommentsResponse ->
                complete()
                succeed(data)
            }) {
                complete()
                // todo 异常处理
            }, this)
        }
    }

    fun loadReplies(identifier: String, commentID: String, cursor: String?, isRefresh: Boolean, isFirst: (isNull: Boolean) -> Unit, succeed: (data: RepliesResponse) -> Unit, complete: () -> Unit) {
        if (isRefresh) {
            // Mirrors the refresh path of loadComments, checking beforeList.replies instead of
            // comments.
            RequestHelper.addDisposable(Observable.zip(commentRepos.fetchReplies(identifier, commentID, null, 1, cursor) as ObservableSource<RepliesResponse>,
                    commentRepos.fetchReplies(identifier, commentID, cursor) as ObservableSource<RepliesResponse>, BiFunction { beforeList, afterList ->
                        if (beforeList.replies.isNotEmpty()) {
                            isFirst(false)
                        }

                        afterList
                    }).compose(RequestHelper.applySchedulers()).subscribe({ data: RepliesResponse ->
                complete()
                succeed(data)
            }) {
                complete()
                // todo 异常处理
            }, this)
        } else {
            RequestHelper.addDisposable(commentRepos.fetchReplies(identifier, commentID, cursor).subscribe({ data: RepliesResponse ->
                complete()
                succeed(data)
            }) {
                complete()
                // todo 异常处理
            }, this)
        }
    }

    /**
     * succeed comes from onNext and onError is optional. The completion handler is empty, so a
     * stream that completes without an item calls neither callback.
     */
    fun loadCommentDetail(identifier: String, commentID: String, succeed: (data: CommentReply) -> Unit, onError: (() -> Unit)? = null) {
        RequestHelper.addDisposable(commentRepos.fetchComment(identifier, commentID).subscribe({ data: CommentReply ->
            succeed(data)
        }, {
            onError?.invoke()
        }, {

        }), this)
    }

    /** loadCommentDetail, then complete after a success or a failure alike. */
    fun commentDetail(identifier: String, commentID: String, succeed: (data: CommentReply) -> Unit, complete: () -> Unit) =
        loadCommentDetail(identifier, commentID, { succeed(it); complete() }, complete)

    /**
     * No failure callback is exposed, so on error the caller hears nothing.
     */
    fun loadReplyDetail(identifier: String, replyID: String, succeed: (data: CommentReply) -> Unit) {
        RequestHelper.addDisposable(commentRepos.fetchReply(identifier, replyID).subscribe({ data: CommentReply ->
            succeed(data)
        }) {
            // todo 异常处理
        }, this)
    }
}
