/*
 * Binds one member's course rating into a list row: avatar, role badge, level icon, nickname, post
 * time, a read-only star mark and the comment text. The coterie that CoterieStore returns for the
 * injected identifier decides whether the delete view shows. Tapping the avatar area opens that
 * member's profile.
 */
package com.renrorel.coterie.ui.course

import android.text.SpannableStringBuilder
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.format
import com.renrorel.coterie.extension.parse
import com.renrorel.coterie.extension.setLevelIcon
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.spToPx
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.course.model.MemberRatingResponse
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.showBadge as bindRoleBadge
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.library.c_2
import kotlinx.android.synthetic.main.item_course_detail_appraise.*

@com.werb.library.link.LayoutID(R.layout.item_course_detail_appraise)
class AppraiseViewHolder(containerView: View) :
    c_2<MemberRatingResponse>(containerView) {

  // Filled by the library's field injection under the key "identifier". It selects the coterie for
  // the role check and is passed on to the profile screen.
  @field:com.werb.library.inject.Inject("identifier")
  val identifier: String = ""

  override fun a(data: MemberRatingResponse, payloads: List<Any>) {

    GlideLoader.with(avatar)
        .load(
            data.memberInfo.avatar.url +
                CoterieTextUtils.buildOssSizeSuffix(
                    avatar
                )
        )
        .transform(com.werb.a.e())
        .placeholder(R.drawable.svg_select_user_head_img_default_img)
        .into(avatar)

    // The badge follows the role; no role hides it.
    data.memberInfo?.role.bindRoleBadge(badge, 38)

    levelIcon.setLevelIcon(data.memberInfo)

    tvNickName.setContent(
        data.memberInfo.is_vip,
        SpannableStringBuilder(data.memberInfo.nickname),
        12f.spToPx().toInt(),
        identifier,
        colorOf(R.color.colorTitleTextLevel1)
    )

    tvPostTime.text = format(parse(data.createTime))

    // The score is multiplied by 20 before it reaches the bar, so a score of 4 becomes a star mark
    // of 80.0. Touch is then turned off, so the bar only displays the value.
    ratingBar.setStarMark(data.score * 20.toDouble())
    ratingBar.setTouchAble(false)
    tvContent.text = data.comment

    val coterie = CoterieStore.getCoterie(identifier)
    // A missing coterie or missing membership leaves role null, and a null role falls to the
    // hidden branch below.
    val role = coterie?.me?.role

    // 删除按钮的可见性
    when (role) {
      // Only admin and co_admin show the delete view. Both branches set visibility, so a reused
      // row does not keep an earlier state.
      UserRole.co_admin,
      UserRole.admin -> {
        tvDelete.setVisible(true)
      }
      else -> {
        tvDelete.setVisible(false)
      }
    }

    tvDelete.tag = data

    rlAvatar.setOnClickListener {
      // The cast throws unless the row is hosted in an AppCompatActivity.
      val context: AppCompatActivity = containerView.context as AppCompatActivity
      ProfileActivity.start(context, identifier, data.memberInfo)
    }
    b(tvDelete)
  }
}
