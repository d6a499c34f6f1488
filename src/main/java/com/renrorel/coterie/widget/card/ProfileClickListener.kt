/*
 * Opens the profile screen for the given user inside the holder's space when a profile element on
 * a topic card is tapped.
 */
package com.renrorel.coterie.widget.card

import android.app.Activity
import android.view.View
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.login.UserInfo

internal class ProfileClickListener(
  private val info: UserInfo,
  private val holder: TopicCardHolder
) : View.OnClickListener {
  override fun onClick(view: View) {
    val context = holder.getContextOf() as Activity
    ProfileActivity.start(context, holder.spaceIdentifier, info)
  }
}
