/*
 * Styles a user mention as a bold link, in a fixed color or the coterie's theme color, with the
 * user id as its URL.
 */
package com.renrorel.coterie.ui.common

import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.ui.login.UserInfo

class UserLinkSpan(private val identifier: String, val user:UserInfo, private val defaultColor: Int): URLSpan(user.id) {

    private val SPAN_TYPE_ID = 160500112

    /**
     * Empty, so tapping the span does nothing.
     */
    override fun onClick(widget: View?) {

    }

    override fun getSpanTypeId(): Int {
        return SPAN_TYPE_ID
    }

    /**
     * super is not called, so no underline is drawn; if no color resolves, the paint is left
     * unchanged.
     */
    override fun updateDrawState(ds: TextPaint?) {
        // 0 means no fixed color: fall back to the coterie's theme color
        val actionColor = if (defaultColor != 0) defaultColor
            else CoterieStore.getCoterie(identifier)?.space?.theme_color?.color()
            actionColor?.let {
                ds?.color = actionColor
                ds?.isFakeBoldText = true
            }
    }
}
