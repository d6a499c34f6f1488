/*
 * Shows one user's avatar and nickname. The user is stored in the clear view's tag so code
 * handling that view can tell which user it belongs to.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2
import kotlinx.android.synthetic.main.layout_avatar_select.*

@com.werb.library.link.LayoutID(R.layout.layout_avatar_select)
class AvatarSelectHolder(containerView: View) : c_2<UserInfo>(containerView) {
    override fun a(data: UserInfo, payloads: List<Any>) {
        clear.tag = data
        GlideLoader.with(containerView)
            .load(data.avatar.url)
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .transform(com.werb.a.e())
            .into(avatar)

        b(clear)
        name.text = data.nickname
    }
}
