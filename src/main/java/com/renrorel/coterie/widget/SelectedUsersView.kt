/*
 * Keeps one image per chosen user in a horizontal row, tags each image with its user, and finds
 * users again by the tag's id. addUser appends without checking for an existing avatar, so callers
 * use containsUser first to avoid duplicates. removeUser drops the first avatar with a matching id
 * and does nothing when none matches.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.request.RequestOptions
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.widget.glide.GlideLoader

/**
 * The members picked so far, as a row of avatars. Each avatar is tagged with its user; a tap hands
 * the avatar to the listener, which reads the user from the tag.
 */
class SelectedUsersView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var userClickListener: OnClickListener? = null

    init {
        orientation = HORIZONTAL
    }

    fun setOnUserClickListener(listener: OnClickListener) {
        userClickListener = listener
    }

    fun containsUser(user: UserInfo): Boolean = avatarOf(user) != null

    fun addUser(user: UserInfo) {
        val size = context.dpToPx(36f)
        // The click reads userClickListener at tap time, so a listener set after users were added
        // still gets their taps.
        val avatar = AppCompatImageView(context).apply {
            tag = user
            setOnClickListener { userClickListener?.onClick(it) }
        }
        addView(avatar, LayoutParams(size, size).apply { marginEnd = context.dpToPx(8f) })
        GlideLoader.with(avatar).load(user.avatar.url)
            .apply(RequestOptions.circleCropTransform())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(avatar)
    }

    fun removeUser(user: UserInfo) {
        avatarOf(user)?.let { removeView(it) }
    }

    /**
     * Matches by id, not by instance, and skips children whose tag is not a UserInfo.
     */
    private fun avatarOf(user: UserInfo) =
        (0 until childCount).map { getChildAt(it) }.firstOrNull { (it.tag as? UserInfo)?.id == user.id }
}
