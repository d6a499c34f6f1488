/*
 * Shows an empty-state screen whose text and login button depend on whether the user is logged in.
 * Once the activity exists, it pushes the app bar below the status bar and sets the title and
 * empty icon, then calls initLogin. initLogin runs again when a LoginSuccessEvent arrives on the
 * main thread, so the screen updates after login without being recreated.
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
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.extension.replaceStatusBarMarginTop
import com.renrorel.coterie.extension.setVisible as setVisibleOrGone
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.login.LoginSuccessEvent
import com.renrorel.coterie.utils.LogUtils.isLoggedIn as isLogin
import com.renrorel.coterie.utils.onClick
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingNoneFragment : AppBaseFragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? = inflater.inflate(R.layout.fragment_im_none, container, false)

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // This runs in onActivityCreated, after onCreateView, so requireView and requireActivity both
    // have values here.
    requireActivity().replaceStatusBarMarginTop(requireView().findViewById<AppBarLayout>(ViewIds.id.appbar))
    requireView().findViewById<EmojiAppCompatTextView>(ViewIds.id.titleText).text = getStringRes(R.string.me)
    requireView().findViewById<AppCompatImageView>(ViewIds.id.ivEmptyIcon).background = getDrawableRes(
        requireActivity(),
        R.drawable.svg_home_empty)
    initLogin()
  }

  /**
   * Safe to call more than once: each call resets the text and the button's visibility from the
   * current login state.
   */
  private fun initLogin() {
    // Logged-in users see the not-joined message; everyone else sees the prompt to log in first.
    requireView().findViewById<AppCompatTextView>(ViewIds.id.tvEmptyText).text = getStringRes(
      if (isLogin()){
      R.string.uvw_not_joined
    }else{
      R.string.after_login_can_look
    })

    // Once logged in, the button is gone, so running initLogin again after login hides it.
    requireView().findViewById<AppCompatTextView>(ViewIds.id.login).setVisibleOrGone(!isLogin())
    requireView().findViewById<AppCompatTextView>(ViewIds.id.login).onClick(LoginViewClick)
  }

  /**
   * Delivered on the main thread because initLogin changes views.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun loginSuccess(event: LoginSuccessEvent){
    initLogin()
  }

  override fun getRegister(): Register {
    return Register.CD
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
