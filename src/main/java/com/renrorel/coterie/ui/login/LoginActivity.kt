/*
 * Presents the login screen, which offers WeChat or phone login and turns the end of the agreement
 * text into links to the user agreement and privacy policy. Callers start it for a result through
 * startLogin. It reports success by setting RESULT_OK and finishing, either when a launched screen
 * returns RESULT_OK or when a LoginSuccessEvent arrives. A WxLoginCodeEvent passes a WeChat code
 * to loginWithWeChat on the view model, whose callback hands the account to onLoginSuccess. The
 * slide-in transition set in onCreate is matched by the slide-out set in finish.
 */
package com.renrorel.coterie.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPxFloat
import com.renrorel.coterie.extension.notDoubleClick
import com.renrorel.coterie.extension.onLoginSuccess
import com.renrorel.coterie.extension.setRoundedBackground as setRoundBackground
import com.renrorel.coterie.extension.setRoundedBackground as setRoundStroke
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.viewmodel.LoginViewModel
import com.renrorel.coterie.proxy.WxLoginCodeEvent
import com.renrorel.coterie.proxy.navigation.actions.ActivityAction
import com.renrorel.coterie.proxy.navigation.actions.PhoneLoginAction as PhoneLogin
import com.renrorel.coterie.proxy.navigation.actions.WeChatOpenAction as WeChatLogin
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.AppInstallChecker
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.widget.dialog.AskDialog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

class LoginActivity : AppBaseActivity() {
  /**
   * Lazy, so the ViewModelProvider lookup happens only on first use in goLogin, once the activity
   * exists.
   */
  private val loginViewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }

  companion object {
    var pendingExit = false
    var pendingFinish = false

    /**
     * clearStack is stored under the kickUser extra, and onCreate reads that same flag to decide
     * whether to show the forced-logout dialog. A null activity returns before any intent is
     * built.
     */
    fun startLogin(activity: Activity?, clearStack: Boolean = false) {
      val lStartIntent = Intent(activity ?: return, LoginActivity::class.java)
      lStartIntent.putExtra(AppConfig.kickUser, clearStack)
      activity?.startActivityForResult(lStartIntent, RequestCodes.loginRequestCode())
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Called before super.onCreate so the bottom-to-top entrance applies to this launch; finish
    // installs the matching exit.
    overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login)

    // This one theme color is used by both foreground spans and by both clickable spans' draw
    // state.
    val prefix = if (LogUtils.isBrandTheme()) colorOf(this, R.color.color_brand) else colorOf(this, R.color.colorAccent)
    val builder = SpannableStringBuilder(findViewById<AppCompatTextView>(ViewIds.Id.agreement).text)
    // The two linked document titles sit at the end of the agreement text
    builder.apply {
      // Offsets count back from the end. For a 40-character text the first title covers 27 until
      // 33 and the second covers 34 until 40, which leaves character 33 unstyled between them.
      setSpan(ForegroundColorSpan(prefix), length - 13, length - 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      setSpan(ForegroundColorSpan(prefix), length - 6, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      // Opens the user agreement with the current time as a query parameter, so each open builds a
      // different URL. The brand theme also appends a fixed id parameter.
      setSpan(object : ClickableSpan() {
        override fun onClick(widget: View?) {
          if (LogUtils.isBrandTheme()) {
            RegisterAgreementActivity.start(this@LoginActivity,
                AppEnvironment.userAgreementUrl() + "?t=" + System.currentTimeMillis() + "&id=sBAKAgj")
          } else {
            RegisterAgreementActivity.start(this@LoginActivity,
                AppEnvironment.userAgreementUrl() + "?t=" + System.currentTimeMillis())
          }
        }

        // Only the color is set here, so the default ClickableSpan underline is not applied.
        override fun updateDrawState(ds: TextPaint?) {
          ds?.color = prefix
        }
      }, length - 13, length - 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      // Same handling for the privacy policy, which covers the last six characters.
      setSpan(object : ClickableSpan() {
        override fun onClick(widget: View?) {
          if (LogUtils.isBrandTheme()) {
            RegisterAgreementActivity.start(this@LoginActivity,
                AppEnvironment.privacyPolicyUrl() + "?t=" + System.currentTimeMillis() + "&id=sBAKAgj")
          } else {
            RegisterAgreementActivity.start(this@LoginActivity,
                AppEnvironment.privacyPolicyUrl() + "?t=" + System.currentTimeMillis())
          }
        }

        override fun updateDrawState(ds: TextPaint?) {
          ds?.color = prefix
        }
      }, length - 6, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    findViewById<AppCompatTextView>(ViewIds.Id.agreement).text = builder
    // Without LinkMovementMethod, taps never reach the ClickableSpans.
    findViewById<AppCompatTextView>(ViewIds.Id.agreement).movementMethod = LinkMovementMethod.getInstance()

    // Each button's clicks pass through notDoubleClick(1000), and the subscription is tied to this
    // activity through bindLifecycle.
    findViewById<LinearLayout>(ViewIds.Id.we_chat).notDoubleClick(1000).subscribe {
      attachActivity(WeChatLogin())
    }.bindLifecycle(this)
    findViewById<AppCompatTextView>(ViewIds.Id.phone).notDoubleClick(1000).subscribe {
      attachActivity(PhoneLogin())
    }.bindLifecycle(this)
    findViewById<AppCompatImageView>(ViewIds.Id.ivBack).notDoubleClick(1000).subscribe {
      onBackPressed()
    }.bindLifecycle(this)

    // When WeChat is not installed, the button gets a grey fill and is disabled, so it cannot
    // start the WeChat action.
    if (AppInstallChecker.isWeChatInstalled()) {
      findViewById<LinearLayout>(ViewIds.Id.we_chat).setRoundStroke(dpToPx(this, 24.0f), dpToPxFloat(this, 1.0f), if (LogUtils.isBrandTheme()) (colorOf(this, R.color.color_brand)) else (colorOf(this, R.color.colorAccent)))
      findViewById<AppCompatTextView>(ViewIds.Id.weChatText).setTextColor(if (LogUtils.isBrandTheme()) (colorOf(this, R.color.color_brand)) else (colorOf(this, R.color.colorAccent)))
      findViewById<LinearLayout>(ViewIds.Id.we_chat).isEnabled = true
    } else {
      findViewById<LinearLayout>(ViewIds.Id.we_chat).setRoundBackground(dpToPx(this, 24.0f), colorOf(this, R.color.color_F4F4F4))
      findViewById<AppCompatTextView>(ViewIds.Id.weChatText).setTextColor(colorOf(this, R.color.color_666666))
      findViewById<LinearLayout>(ViewIds.Id.we_chat).isEnabled = false
    }

    // The flag is true only when startLogin was called with clearStack = true. The dialog fills
    // the string's placeholder with the current date-time and shows a single button.
    if (intent.getBooleanExtra(AppConfig.kickUser, false)) {
      AskDialog.newInstance().apply {
        content(String.format(stringOf(this@LoginActivity, R.string.im_loginout_force_by_server), CoterieTextUtils.instance.formatCurrentDateTime()))
        setSingleButton(true)
      }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }
  }

  private fun attachActivity(action: ActivityAction) {
    action.perform(WeakReference(this))
  }

  /**
   * Results are first forwarded to every attached fragment. A RESULT_OK from a launched login
   * screen is then passed on to whoever called startLogin.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    val supportFragmentManager = supportFragmentManager.fragments
    for (accountsBean in supportFragmentManager) {
      accountsBean.onActivityResult(requestCode, resultCode, data)
    }
    if (resultCode == Activity.RESULT_OK) {
      setResult(Activity.RESULT_OK)
      finish()
    }
  }

  /**
   * Runs on the main thread and has the same outcome as a RESULT_OK in onActivityResult.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun loginSuccessEvent(event: LoginSuccessEvent) {
    setResult(Activity.RESULT_OK)
    finish()
  }

  /**
   * Delivered on the main thread; the WeChat code goes straight to goLogin.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun wxLoginCodeEvent(event: WxLoginCodeEvent) {
    goLogin(event.code)
  }

  private fun goLogin(wxToken: String) {
    loginViewModel.loginWithWeChat(wxToken, { accountsBean ->
      onLoginSuccess(accountsBean)
    })

  }

  override fun eventRegister(): Register = Register.CD
  override fun finish() {
    super.finish()
    // Set after super.finish so the top-to-bottom exit replaces the default close transition,
    // mirroring onCreate.
    overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
  }
}
