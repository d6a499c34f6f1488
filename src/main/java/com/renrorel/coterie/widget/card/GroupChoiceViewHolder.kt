/*
 * Binds a ChatInfoVo as a group-creation choice row showing its name, description and avatar.
 * Clicks on the row are routed outward, with the item stored as the row's tag.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.im.event.ChatInfoVo
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.transform.ImageTransform
import kotlinx.android.synthetic.main.layout_group_chat_choice.*

/**
 * description: 建群选项
 */
@LayoutID(R.layout.layout_group_chat_choice)
class GroupChoiceViewHolder(containerView: View)
    : MoreViewHolder<ChatInfoVo>(containerView) {
    override fun bindData(data: ChatInfoVo, payloads: List<Any>) {
        containerView.setTag(data)
        title.text = data.name
        subTitle.text = data.desc

        // The Glide request is scoped to this view, and the default head image shows until the
        // avatar has loaded.
        GlideLoader.with(containerView)
                .load(data.avatar)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(ImageTransform())
                .into(avatar)
        addOnClickListener(containerView)
    }
}
