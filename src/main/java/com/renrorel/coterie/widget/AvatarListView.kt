/*
 * Lays out a horizontal row of 38dp square avatar images loaded through GlideLoader, optionally
 * ending in a faded more tile or an add tile. The setters only store flags that setAvatars reads
 * while it rebuilds the row, so they must be called before it. Both extra tiles navigate to
 * R.id.toInvite and pass a "from" string that tells which tile was used.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.navigation.findNavController
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.extension.NavAnimations.slide as navAnimOptions
import com.renrorel.coterie.extension.subListSafe
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.glide.GlideLoader
import com.werb.a.e

class AvatarListView : LinearLayout {

    constructor(context: Context) : super(context) {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = HORIZONTAL
    }

    /**
     * Read on each click of the add tile: true shows a toast instead of navigating.
     */
    private var max = false
    private var canAdd = false
    private var collapsed = false

    /**
     * Every tile shares this one params object, so changing it would change them all.
     */
    private val avatarParams =
        MarginLayoutParams(dp(38f), dp(38f)).apply {
            rightMargin = dp(10f)
        }
    private var moreId = ""

    fun setMax(max: Boolean) {
        this.max = max
    }

    fun setCanAdd(canAdd: Boolean) {
        this.canAdd = canAdd
    }

    fun setCollapsed(collapsed: Boolean) {
        this.collapsed = collapsed
    }

    fun setAvatars(list: List<String>) {
        removeAllViews()
        // Clearing first lets repeated calls replace the row; one avatar tile is added for each
        // element that subListSafe returns for the range 0 to 6.
        list.toMutableList()
            .subListSafe(0, 6).forEach {
                addAvatar(it)
            }
        // Example: collapsed with eight sources gives six avatars, keeps the seventh in moreId and
        // adds the more tile; the size check keeps list[6] in range.
        if (collapsed && list.size > 6) {
            moreId = list[6]
            addMoreAvatar()
        }
        // The add tile appears only when expanded, so the more tile and the add tile never share a
        // row.
        if (!collapsed and canAdd) {
            addInviteAvatar(R.drawable.svg_avatar_add)
        }
    }

    private fun addAvatar(source: Any) {

        val iv = AppCompatImageView(context)
        iv.setLayoutParams(avatarParams)

            run {
                GlideLoader.with(context).load(source).placeholder(R.drawable.svg_select_user_head_img_default_img)
                                    .transform(e())
                    .into(iv)
            }



        addView(iv)
    }

    private fun addInviteAvatar(source: Any) {
        val iv = AppCompatImageView(context)
        iv.setLayoutParams(avatarParams)
        GlideLoader.with(context).load(source).placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(iv)
        addView(iv)
        iv.setOnClickListener {
            if (max) {
                ToastUtils.show(getString(R.string.chat_member_full2))
            } else {
                // findNavController looks up the view hierarchy for a NavController and throws if
                // the view has none.
                val controller = findNavController()
                val bundle = Bundle()
                bundle.putString("from", "invite_member")
                controller.navigate(R.id.toInvite, bundle, navAnimOptions())
            }
        }
    }

    private fun addMoreAvatar() {
        val iv = AppCompatImageView(context)
        iv.setLayoutParams(avatarParams)
        iv.alpha = 0.1f
        iv.setBackgroundResource(R.drawable.svg_bottom_tips_item_more)
        iv.setOnClickListener {
            val controller = findNavController()
            val bundle = Bundle()
            bundle.putString("from", "display_user")
            controller.navigate(R.id.toInvite, bundle, navAnimOptions())
        }
        addView(iv)
    }

}
