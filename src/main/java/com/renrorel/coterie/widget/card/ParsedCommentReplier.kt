/*
 * Callback that hands the fetched space and the parsed comment-or-reply arguments back to the
 * handler's openCommentOrReply.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.utils.ParseCommentOrReply

internal class ParsedCommentReplier(
    private val arguments: ParseCommentOrReply,
    private val handler: DeeplinkHandler,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit,
) : Function1<CoterieDetailResponse, Unit> {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        coterieDetail.space?.let {
            // Runs only for a non-null space; afterDeeplinkGoDo is forwarded so the handler
            // decides when it runs.
            handler.openCommentOrReply(it, arguments, afterDeeplinkGoDo = afterDeeplinkGoDo)
        }
    }
}
