/*
 * Shows the members of a space as a row of overlapping avatars, with the admin first and marked by
 * a badge. setUsers orders the list and may prepend the space admin from CoterieStore. addUserView
 * then inflates one item per user and decides its position and margin.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.colorOf as getColor
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.b

class AvatarsSettingView: LinearLayout {

    constructor(context: Context): super(context) {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        orientation = HORIZONTAL
    }

    fun setUsers(identifier: String, data: List<UserInfo>, joined: Boolean = false) {
        removeAllViews()

        // Each admin is inserted at index 0, while other users keep their order after them.
        // addUserView puts admins at index 0 again, which restores the input order among several
        // admins. Example: [X admin, Y admin] sorts to [Y, X], and the views end up as X, Y.
        val sortedList = arrayListOf<UserInfo>()
        data.forEach { info ->
            if (info.role == UserRole.admin) {
                sortedList.add(0, info)
            } else {
                sortedList.add(info)
            }
        }

        // 当未加入空间时，向第一个添加一个管理员信息
        if (sortedList.isNotEmpty() && !joined && sortedList[0].role != UserRole.admin) {
            val coterie = CoterieStore.getCoterie(identifier)
            coterie?.space?.admin?.let { sortedList.add(0, it) }
        }
        sortedList.forEach { info ->
            addUserView(info)
        }
    }

    private fun addUserView(userInfo: UserInfo) {
        val view = LayoutInflater.from(context).inflate(R.layout.widget_setting_user, this, false) as LinearLayout

        val avatar = view.findViewById<AppCompatImageView>(R.id.avatar)
        val admin = view.findViewById<AppCompatImageView>(R.id.admin)
        // Without an avatar the image stays as the layout defines it. With one, a size suffix
        // built from the view is appended to the URL.
        userInfo.avatar?.let { image ->
            GlideLoader.with(avatar).load(image.url + CoterieTextUtils.instance.buildOssSizeSuffix(avatar))
                .transform(b(2f,getColor(context,R.color.color_FFFFFF)))
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(avatar)
        }

        val params = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        if (userInfo.role == UserRole.admin) {
            params.leftMargin = 0
            admin.visibility = VISIBLE
            addView(view, 0, params)
        } else {
            // Every non-admin item except the first child is pulled 8dp to the left, so it
            // overlaps its neighbour.
            if (childCount > 0) {
                params.leftMargin = context.dp(-8f)
            }
            admin.visibility = INVISIBLE
            addView(view, params)
        }
    }
}
