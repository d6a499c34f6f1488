/*
 * Reads, likes, unlikes and deletes comments and replies through CommentApi, each method wrapping
 * the call and composing transform with the caller's identifier. Reads and likes pass identifier
 * and id as plain call arguments, while unlikes and deletes build a JSON body with the keys
 * identifier and id. Only the two delete methods pass true as a second argument to transform.
 */
package com.renrorel.coterie.network.repository

import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.response.CommentsResponse
import com.renrorel.coterie.api.response.RepliesResponse
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.LikeOrUnlikeResponse
import com.renrorel.coterie.network.api.CommentApi
import com.renrorel.coterie.network.api.jsonToRequestBodyWith
import com.renrorel.coterie.network.transform
import com.renrorel.coterie.network.wrap
import io.reactivex.Observable as r
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class CommentRepository : KodeinAware {

    override val kodein by closestKodein(MyApp.instance)
    /**
     * Looked up lazily in the Kodein container reached from MyApp.instance, so the first method
     * call triggers the lookup.
     */
    private val commentApi: CommentApi by instance()

    fun fetchComment(identifier: String, commentID: String): r<CommentReply> {
        return wrap(
            commentApi.getCommentReply(
                identifier,
                commentID
            )
        ).compose(transform(identifier))
    }


    fun fetchReply(identifier: String, replyID: String): r<CommentReply> {
        return wrap(
            commentApi.getReply(
                identifier,
                replyID
            )
        ).compose(transform(identifier))
    }

    /**
     * cursor, limit and sortOrder default to null and go to getReplies unchanged; the repository
     * adds no paging defaults of its own.
     */
    fun fetchReplies(identifier: String, commentID: String, cursor: String? = null, limit: Int? = null, sortOrder: String? = null): r<RepliesResponse> {
        return wrap(
            commentApi.getReplies(
                identifier,
                commentID,
                cursor,
                limit,
                sortOrder
            )
        ).compose(transform(identifier))
    }

    /**
     * The like flag picks the endpoint: true calls likeComment with identifier and commentId as
     * arguments, false calls cancelCommentLike with a body; e.g. (false, "a", "c1") sends
     * identifier a and id c1.
     */
    fun likeComment(like: Boolean, identifier: String, commentId: String): r<LikeOrUnlikeResponse> {
        return if (like) {
            wrap(
                commentApi.likeComment(
                    identifier,
                    commentId
                )
            ).compose(transform(identifier))
        } else {
            wrap(commentApi.cancelCommentLike(jsonToRequestBodyWith(JsonObject()) {
                addProperty("identifier", identifier)
                addProperty("id", commentId)
            })).compose(transform(identifier))
        }
    }

    /**
     * Same split as likeComment, keyed by reply id: true goes to likeReply, false to
     * cancelReplyLike with the id under the key id.
     */
    fun likeReply(like: Boolean, identifier: String, replyID: String): r<LikeOrUnlikeResponse> {
        return if (like) {
            wrap(
                commentApi.likeReply(
                    identifier,
                    replyID
                )
            ).compose(transform(identifier))
        } else {
            wrap(commentApi.cancelReplyLike(jsonToRequestBodyWith(JsonObject()) {
                addProperty("identifier", identifier)
                addProperty("id", replyID)
            }))
                .compose(transform(identifier))
        }
    }

    /**
     * The Void result type carries no data; the extra true given to transform is shared only with
     * deleteReply.
     */
    fun deleteComment(identifier: String, commentId: String): r<Void> {
        return wrap(commentApi.deleteComment(jsonToRequestBodyWith(JsonObject()) {
            addProperty("identifier", identifier)
            addProperty("id", commentId)
        })).compose(transform(identifier, true))
    }

    fun deleteReply(identifier: String, replyId: String): r<Void> {
        return wrap(commentApi.deleteReply(jsonToRequestBodyWith(JsonObject()) {
            addProperty("identifier", identifier)
            addProperty("id", replyId)
        })).compose(transform(identifier, true))
    }

    /**
     * Counterpart of fetchReplies at the topic level: topicId takes the place of commentID, and
     * the optional paging arguments pass through the same way.
     */
    fun fetchComments(identifier: String, topicId: String, cursor: String? = null, limit: Int? = null, sortOrder: String? = null): r<CommentsResponse> {
        return wrap(commentApi.getComments(
            identifier,
            topicId,
            cursor,
            limit,
            sortOrder
        ))
            .compose(transform(identifier))

    }


}
