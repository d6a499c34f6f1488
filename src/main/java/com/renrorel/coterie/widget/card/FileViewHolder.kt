/*
 * Shows a file attachment's name in the fileName text view of its card; nothing else in the row is
 * set, and the payloads passed to the bind are not read.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.AttachmentFile
import com.werb.library.c_2

class FileViewHolder(containerView: View) : c_2<AttachmentFile>(containerView) {
    private val context = containerView.context

    override fun a(data: AttachmentFile, payloads: List<Any>) {
        itemView.findViewById<AppCompatTextView>(ViewIds.fileName).text = data.name
    }
}
