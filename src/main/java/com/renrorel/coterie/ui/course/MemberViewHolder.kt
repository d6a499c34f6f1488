/*
 * Binds one member into a list row with a rounded grey background, an avatar and a nickname.
 * Tapping the row opens that member's profile for the injected coterie identifier.
 */
package com.renrorel.coterie.ui.course

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.roundedDrawable as roundedBackground
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2
import kotlinx.android.synthetic.main.item_course_detail_member.*

@com.werb.library.link.LayoutID(R.layout.item_course_detail_member)
class MemberViewHolder(containerView: View) :
    c_2<UserInfo>(containerView) {
  // Filled by field injection under the key "identifier" and read when the row is tapped.
  @field:com.werb.library.inject.Inject("identifier")
  var identifier: String = ""
  override fun a(data: UserInfo, payloads: List<Any>) {
    // The rounded background is rebuilt on every bind from 8dp converted to pixels and the grey
    // window color.
    containerView.background = containerView.context
        .roundedBackground(8f.dpToPx(), colorOf(R.color.colorWindowGreyBg))
    // The avatar URL gets a size suffix computed from the avatar view, and the default head image
    // is set as the placeholder.
    GlideLoader.with(avatar)
        .load(
            data.avatar.url +
                CoterieTextUtils.buildOssSizeSuffix(
                    avatar
                )
        )
        .transform(com.werb.a.e())
        .placeholder(R.drawable.svg_select_user_head_img_default_img)
        .into(avatar)
    tvNickName.text = data.nickname
    containerView.setOnClickListener {
      // The cast throws unless the row is hosted in an AppCompatActivity.
      val context = containerView.context as AppCompatActivity
      ProfileActivity.start(context, identifier, data)
    }
  }
}
