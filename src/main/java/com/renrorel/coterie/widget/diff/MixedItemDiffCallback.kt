/*
 * Handles a feed that mixes Topic, Notices, UserInfo, SpannableString and SpaceActivity entries.
 * Topic entries match by id, SpaceActivity entries by id plus subject id, and any two Notices,
 * UserInfo or SpannableString entries count as the same item. For contents, Topic compares many
 * fields plus its latest comments and labels through the two private helpers, Notices compares its
 * items one by one, and SpaceActivity compares eight fields. UserInfo, SpannableString and any
 * other pair fall through to false, so they are always reported changed.
 */
package com.renrorel.coterie.widget.diff

import android.text.SpannableString
import com.renrorel.coterie.model.CommentReply
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Notices
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.login.UserInfo

class MixedItemDiffCallback(oldItem: List<Any>, newItem: List<Any>) : com.werb.library.d.g(oldItem, newItem) {

    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        var same = false
        val oldItem = a()[oldItemPosition]
        val newItem = b()[newItemPosition]

        when {
            oldItem is Topic && newItem is Topic -> {
                same = oldItem.id == newItem.id
            }
            oldItem is Notices && newItem is Notices -> {
                // Notices, UserInfo and SpannableString act as single slots: any two entries of
                // the same one of these types match, whatever they hold.
                same = true
            }
            oldItem is UserInfo && newItem is UserInfo -> {
                same = true
            }

            oldItem is SpannableString && newItem is SpannableString -> {
                same = true
            }

            oldItem is SpaceActivity && newItem is SpaceActivity -> {
                // A null subject on both sides compares equal here, and so does a null subject on
                // one side against a subject whose id is null.
                same = oldItem.id == newItem.id &&
                        oldItem.subject?.id == newItem.subject?.id
            }
        }


        return same
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        var same = false

        val oldItem = a()[oldItemPosition]
        val newItem = b()[newItemPosition]

        when {
            oldItem is Topic && newItem is Topic -> {
                // The author fields use ?., so a null author matches another null author.
                // latest_comments and labels are compared only by id and in order, through the
                // helpers below.
                same = oldItem.excerpt == newItem.excerpt &&
                        oldItem.author?.nickname == newItem.author?.nickname &&
                        oldItem.author?.avatar?.url == newItem.author?.avatar?.url &&
                        oldItem.author?.level == newItem.author?.level &&
                        oldItem.comments_count == newItem.comments_count &&
                        oldItem.likes_count == newItem.likes_count &&
                        oldItem.shareCount == newItem.shareCount &&
                        oldItem.liked == newItem.liked &&
                        oldItem.favorited == newItem.favorited &&
                        oldItem.sum_tip_outcome == newItem.sum_tip_outcome &&
                        oldItem.sum_tip_count == newItem.sum_tip_count &&
                        oldItem.showMarkPopHint == newItem.showMarkPopHint &&
                        oldItem.partition?.id == newItem.partition?.id &&
                        oldItem.author?.is_vip == newItem.author?.is_vip &&
                        oldItem.timeTag == newItem.timeTag &&
                        oldItem.id == newItem.id &&
                        areRepliesEqual(oldItem.latest_comments, newItem.latest_comments) &&
                        areLabelsEqual(oldItem.labels, newItem.labels)

            }
            oldItem is Notices && newItem is Notices -> {
                val notices1 = oldItem.items
                val notices2 = newItem.items
                // Lists of different sizes differ at once. For equal sizes, each pair of items is
                // compared with !=, which uses the item type's equals.
                val size = notices1.size
                if (size != notices2.size) {
                    same = false
                } else {
                    for ((index, notice) in notices1.withIndex()) {
                        if (notices2[index] != notice) {
                            // Returns on the first unequal pair and skips the final return.
                            return false
                        }
                    }
                    same = true
                }

            }

            oldItem is SpaceActivity && newItem is SpaceActivity -> {
                // Because the OR chain is negated, same is true only when none of the eight fields
                // differ.
                same = !(oldItem.title != newItem.title ||
                        oldItem.cover != newItem.cover ||
                        oldItem.content != newItem.content ||
                        oldItem.count != newItem.count ||
                        oldItem.viewCount != newItem.viewCount ||
                        oldItem.isPinned != newItem.isPinned ||
                        oldItem.isHot != newItem.isHot ||
                        oldItem.isDeleted != newItem.isDeleted)
            }

        }


        return same
    }

    /**
     * Compares two reply lists by size, then by id at each index. Order matters, so the same
     * replies in a different order give false, and two empty lists give true.
     */
    private fun areRepliesEqual(old: List<CommentReply>, new: List<CommentReply>): Boolean {
        if (old.size != new.size) {
            return false
        }

        for (index in 0 until old.size) {
            val oldLatestCommentsData = old[index]
            val newLatestCommentsData = new[index]
            if (oldLatestCommentsData.id != newLatestCommentsData.id) {
                return false
            }
        }

        return true
    }

    /**
     * Works the same way as areRepliesEqual, for labels: for example, ids [1,2] against [1,2] give
     * true, while [2,1] gives false.
     */
    private fun areLabelsEqual(old: List<Label>, new: List<Label>): Boolean {
        if (old.size != new.size) {
            return false
        }

        for (index in 0 until old.size) {
            val oldLabel = old[index]
            val newLabel = new[index]
            if (oldLabel.id != newLabel.id) {
                return false
            }
        }

        return true
    }

}
