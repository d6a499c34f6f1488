/*
 * Fills the header row of a shared check-in picture from a PunchShareHeaderModel.
 */
package com.renrorel.coterie.widget.punch

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.request.RequestOptions
import com.renrorel.coterie.R
import com.renrorel.coterie.model.PunchShareHeaderModel
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

/** The head of a shared check-in note picture: the author's avatar and name, and the post time. */
class PunchHeaderCell(containerView: View) : c_2<PunchShareHeaderModel>(containerView) {

    override fun a(data: PunchShareHeaderModel, payloads: List<Any>) {
        // An author set on the model comes first, then the topic's author. If both are null, the
        // avatar loads from null and the name is cleared.
        val author = data.author ?: data.topic?.author
        // The avatar is cut to a circle.
        GlideLoader.with(a()).load(author?.avatar?.url)
            .apply(RequestOptions.circleCropTransform())
            .into(a().findViewById<ImageView>(R.id.punchShareAvatar))
        a().findViewById<TextView>(R.id.punchShareName).text = author?.nickname
        a().findViewById<TextView>(R.id.punchShareTime).text = data.postTime
    }
}
