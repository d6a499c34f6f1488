/*
 * Shows up to six user avatars as an overlapping row. setData clears the old avatars and adds one
 * image view per user. Each view is shifted right by 16dp for every avatar already present and is
 * loaded with a size suffix and a placeholder.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getResColor
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.b

class AvatarGroupView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setData(data: List<UserInfo>) {
        removeAllViews()
        data.forEachIndexed { index, userInfo ->
            if (index <= 5) {
                addAvatar(userInfo.avatar.url)
            }
        }
    }

    private fun addAvatar(url: String) {
        val img = AppCompatImageView(context).apply {
            val width = context.dpToPx(22f)
            val height = context.dpToPx(22f)
            val layoutParams = FrameLayout.LayoutParams(width, height)
            // Avatars are 22dp wide but step by 16dp, so neighbours overlap by 6dp; the third one
            // starts at 32dp.
            layoutParams.leftMargin = context.dpToPx(16f) * childCount
            setLayoutParams(layoutParams)
            val ossUrlPrefix = url + CoterieTextUtils.instance.buildOssSizeSuffix(this)
            GlideLoader.with(MyApp.instance)
                .load(ossUrlPrefix)
                .transform(
                    b(
                        2f, this@AvatarGroupView.context.getResColor(
                            R.color.color_FFFFFF
                        )
                    )
                )
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(this)
        }
        // Inserting at index 0 puts each new avatar beneath the earlier ones, so the first avatar
        // draws on top.
        this.addView(img, 0)
    }
}
