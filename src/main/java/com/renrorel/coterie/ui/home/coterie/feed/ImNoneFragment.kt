/*
 * Shows an empty-state screen. Once the activity is created, it places the app bar using the
 * status bar helper, sets the title and empty icon, and then calls initLogin. initLogin picks the
 * empty text and whether the login button shows, based on LogUtils.isLoggedIn. A LoginSuccessEvent
 * delivered on the main thread runs initLogin again, so the text and button switch to the
 * logged-in state without rebuilding the view. getRegister hands Register.CD to the base class.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.drawableOf as getDrawableOf
import com.renrorel.coterie.extension.stringOf as getStringText
import com.renrorel.coterie.extension.replaceStatusBarMarginTop
import com.renrorel.coterie.extension.setVisible as setViewVisible
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.login.LoginSuccessEvent
import com.renrorel.coterie.utils.LogUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ImNoneFragment : AppBaseFragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_im_none, container, false)

  }

  /**
   * requireView() only works after onCreateView has returned the view, so all lookups happen here.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    replaceStatusBarMarginTop(
        requireActivity(),
        requireView().findViewById<AppBarLayout>(ViewIds.id.appbar)
    )
    requireView().findViewById<EmojiAppCompatTextView>(ViewIds.id.titleText).run {
      text = getStringText(R.string.home_message)
    }
    requireView().findViewById<AppCompatImageView>(ViewIds.id.ivEmptyIcon)
        .background = getDrawableOf(requireActivity(), R.drawable.svg_home_empty)

    initLogin()
  }

  /**
   * Each call only overwrites text and visibility, so it can run again from loginSuccess with the
   * same result for the same login state.
   */
  private fun initLogin() {
    requireView().findViewById<AppCompatTextView>(ViewIds.id.tvEmptyText).run {
      // When logged in this shows uvw_not_joined; otherwise it shows after_login_can_look.
      text = getStringText(
          if (LogUtils.isLoggedIn()) {
            R.string.uvw_not_joined
          } else {
            R.string.after_login_can_look
          }
      )
    }
    requireView().findViewById<AppCompatTextView>(ViewIds.id.login).run {
      // The login button is visible only while logged out, so after a login event it is hidden.
      setViewVisible(!LogUtils.isLoggedIn())
    }

    LogUtils.onClick(requireView().findViewById<AppCompatTextView>(ViewIds.id.login)) { }

  }

  /**
   * The main thread is required because the handler changes views; the event carries nothing that
   * is read.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  @Suppress("UNUSED_PARAMETER")
  fun loginSuccess(event: LoginSuccessEvent) {
    initLogin()
  }

  override fun getRegister(): Register {
    return Register.CD
  }
}
