/*
 * Fills the avatar-title-subtitle layout from an AvatarTitleWithSub: both texts, an avatar loaded
 * through GlideLoader with a default head placeholder, and at most one chat-type badge. Views are
 * found by id through a(id), which keeps each found view in a map so later binds skip the lookup.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.drawableOf as getDrawableCompat
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_avatar_title_sub)
class AvatarTitleWithSubHolder(itemView: View) : c_2<AvatarTitleWithSub>(itemView) {
  override fun a(data: AvatarTitleWithSub, payloads: List<Any>) {
    val title: AppCompatTextView = a(ViewIds.title) as AppCompatTextView
    title.text = data.title

    val subTitle: AppCompatTextView = a(ViewIds.subTitle) as AppCompatTextView
    subTitle.text = data.subTitle


    GlideLoader.with(a())
      .load(data.avatar)
      .placeholder(R.drawable.svg_select_user_head_img_default_img)
      .transform(e())
      .into(a(ViewIds.avatar) as AppCompatImageView)
    b(a())
    // Flags are checked in the order private, vip, all, so an item with both isPrivate and isVip
    // shows only the private badge. The drawable is set as the background, not as the image.
    if (data.isPrivate) {
      val priva: AppCompatImageView = a(ViewIds.priva) as AppCompatImageView
      priva.visibility = View.VISIBLE
      priva.background = getDrawableCompat(a().context, R.drawable.svg_chat_type_private)
    } else if (data.isVip) {
      val priva: AppCompatImageView = a(ViewIds.priva) as AppCompatImageView
      priva.visibility = View.VISIBLE
      priva.background = getDrawableCompat(a().context, R.drawable.svg_chat_type_vip)
    } else if (data.isAll) {
      val priva: AppCompatImageView = a(ViewIds.priva) as AppCompatImageView
      priva.visibility = View.VISIBLE
      priva.background = getDrawableCompat(a().context, R.drawable.svg_chat_type_all)
    } else {
      // With no flag set, the badge is hidden with GONE, so it takes no space.
      val priva: AppCompatImageView = a(ViewIds.priva) as AppCompatImageView
      priva.visibility = View.GONE
    }
  }


  private var views: HashMap<Int, View>? = null

  /**
   * Creates the map on the first call. A view that is not found returns null and is not cached, so
   * it is looked up again on the next call.
   */
  override fun a(id: Int): View? {
    if (views == null) {
      views = HashMap<Int, View>()
    }
    var v: View? = views!![id]
    if (v == null) {
      v = a()?.findViewById(id) ?: return null
      views!![id] = v
    }
    return v
  }
}
