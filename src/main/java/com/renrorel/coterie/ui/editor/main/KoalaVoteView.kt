package com.renrorel.coterie.ui.editor.main

import android.content.Context
import com.renrorel.coterie.model.Vote

/** A vote block; the vote itself is sent beside the html, the block marks its place. */
class KoalaVoteView(context: Context, var mData: Vote) : KoalaView(context) {
    init {
        label.text = mData.title
    }

    fun bindData(vote: Vote) {
        mData = vote
        label.text = vote.title
    }

    override fun html(): String = "<vote data-id=\"${esc(mData.id)}\"></vote>"
}
