/*
 * Matches attachment entries by id, but only within one kind: image with image, file with file,
 * video with video. Entries of different kinds, or of any other type, never match. Contents of any
 * pair are always reported equal.
 */
package com.renrorel.coterie.widget.diff

import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.AttachmentVideo

class AttachmentDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    com.werb.library.d.g(oldItem, newItem) {

    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        var result = false
        val oldData = a()[oldItemPosition]
        val newData = b()[newItemPosition]
        // Only the three same-kind branches set result, so an image checked against a video falls
        // through and stays false.
        when {
            oldData is AttachmentImage && newData is AttachmentImage -> {
                result = oldData.id == newData.id
            }

            oldData is AttachmentFile && newData is AttachmentFile -> {
                result = oldData.id == newData.id
            }
            oldData is AttachmentVideo && newData is AttachmentVideo -> {
                result = oldData.id == newData.id
            }
        }
        return result
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Because this is always true, a matched attachment whose other fields changed is not
        // reported as changed here.
        return true
    }
}
