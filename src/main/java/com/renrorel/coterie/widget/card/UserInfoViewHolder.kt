/*
 * Shows a UserInfo card: a nickname sized by its length, an "ID" line and an avatar loaded through
 * GlideLoader. A shadow bitmap is built once per holder, off the main thread.
 */
package com.renrorel.coterie.widget.card

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2

class UserInfoViewHolder(containerView: View) : c_2<UserInfo>(containerView) {
    init {
        // createShadowBitmap runs on its own thread so construction does not wait for it. The
        // result is posted to the main looper because views may only be touched from the main
        // thread.
        Thread {
            val bitmap = LogUtils.createShadowBitmap(itemView.context)
            Handler(Looper.getMainLooper()).post {
                itemView.findViewById<AppCompatImageView>(ViewIds.shadow).setImageBitmap(bitmap)
            }
        }.start()
    }

    override fun a(data: UserInfo, payloads: List<Any>) {
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.name).text = data.nickname
        // Nicknames longer than 8 characters drop from 22sp to 17sp, so a 10-character name gets
        // 17sp. A null nickname counts as length 0 and keeps 22sp.
        if ((data.nickname?.length ?: 0) > 8) itemView.findViewById<EmojiAppCompatTextView>(ViewIds.name).textSize = 17f
        else itemView.findViewById<EmojiAppCompatTextView>(ViewIds.name).textSize = 22f
        itemView.findViewById<EmojiAppCompatTextView>(ViewIds.id.id).text = "ID ${data.no}"

        // The URL is the avatar url followed by the suffix buildOssSizeSuffix derives from the
        // avatar view. The placeholder shows until the image loads.
        GlideLoader.with(itemView.context)
                .load(data.avatar?.url + CoterieTextUtils.buildOssSizeSuffix(itemView.findViewById<AppCompatImageView>(ViewIds.avatar)))
                .transform(com.werb.a.b(2f, getColor(itemView.context, R.color.color_FFFFFF)))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(itemView.findViewById<AppCompatImageView>(ViewIds.avatar))

    }

}
