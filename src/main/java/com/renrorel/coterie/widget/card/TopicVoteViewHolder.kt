/*
 * Passes each TopicVote unchanged to the VoteView found under ViewIds.voteView, leaving all vote
 * rendering to that view's setData. Payloads are not inspected, so every call rebinds the whole
 * vote.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.widget.VoteView
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.holder_vote_view)
class TopicVoteViewHolder(
    containerView: View
) : c_2<TopicVote>(containerView) {

    @com.werb.library.inject.Inject("identifier")
    private var identifier: String = ""

    override fun a(data: TopicVote, payloads: List<Any>) {
        (a().findViewById<VoteView>(ViewIds.voteView)).setData(data)
    }
}
