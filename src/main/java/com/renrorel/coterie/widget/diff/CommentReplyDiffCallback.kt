/*
 * Matches CommentReply entries by id and treats their contents as equal when their content values
 * match. Any other type on either side gives false for both checks.
 */
package com.renrorel.coterie.widget.diff

import com.renrorel.coterie.model.CommentReply

class CommentReplyDiffCallback(oldItem: List<Any>, newItem: List<Any>) : com.werb.library.d.g(oldItem, newItem) {

    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        var same = false
        val oldItem = a()[oldItemPosition]
        val newItem = b()[newItemPosition]

        if (oldItem is CommentReply && newItem is CommentReply) {
            same = oldItem.id == newItem.id
        }
        return same
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        var same = false

        val oldItem = a()[oldItemPosition]
        val newItem = b()[newItemPosition]

        if (oldItem is CommentReply && newItem is CommentReply) {
            // Only content is compared, so a reply whose other fields change while content stays
            // the same reports no change.
            same = oldItem.content == newItem.content
        }

        return same
    }
}
