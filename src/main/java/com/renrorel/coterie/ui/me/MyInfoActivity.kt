/*
 * Shows and edits the signed-in user's account details: avatar, nickname, account number, bound
 * phone, WeChat binding and logout. refreshUi reads AccountStore.user, fills every row and
 * re-attaches every click listener, so it can be run again at any time. onCreate runs it first,
 * and the EventBus handlers, bindWx and onActivityResult run it again after a bind, unbind, phone
 * change or profile update. The field wxNotBound is set by refreshUi and read by wxLoginCodeEvent,
 * so a WeChat code only triggers bindWx while the WeChat row is shown as unbound.
 */
package com.renrorel.coterie.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as getColorOf
import com.renrorel.coterie.extension.drawableOf as getDrawableOf
import com.renrorel.coterie.extension.stringOf as getStringOf
import com.renrorel.coterie.extension.maskPhone
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.network.viewmodel.LoginViewModel
import com.renrorel.coterie.network.viewmodel.UserViewModel
import com.renrorel.coterie.proxy.ChangePhoneSuccessEvent
import com.renrorel.coterie.proxy.ShareApp
import com.renrorel.coterie.proxy.ShareData
import com.renrorel.coterie.proxy.ShareTo
import com.renrorel.coterie.proxy.ShareType
import com.renrorel.coterie.proxy.WxBindSuccessEvent
import com.renrorel.coterie.proxy.WxLoginCodeEvent
import com.renrorel.coterie.proxy.WeChatUnbindEvent as WxUnBindSuccessEvent
import com.renrorel.coterie.proxy.share.ShareManager
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieMeAvatarActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieMeNameActivity
import com.renrorel.coterie.ui.home.coterie.setting.UserInfoHolder
import com.renrorel.coterie.ui.login.BindPhoneActivity
import com.renrorel.coterie.ui.login.BindPhoneEvent
import com.renrorel.coterie.ui.login.RegisterActivity
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.AppInstallChecker
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.glide.GlideLoader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyInfoActivity : AppBaseActivity() {

    companion object {
        /**
         * Opens this screen from any activity and plays a slide-in animation; finish below plays
         * the matching slide-out.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, MyInfoActivity::class.java)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * Both view models are created on first use and scoped to this activity through
     * ViewModelProvider(this).
     */
    private val loginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }
    private val userViewModel by lazy {
        ViewModelProvider(this).get(UserViewModel::class.java)
    }
    /**
     * True only after refreshUi has found no "wechat" entry in login_methods; wxLoginCodeEvent
     * ignores codes while it is false.
     */
    private var wxNotBound = false
    /**
     * Time of the previous title tap in elapsedRealtime milliseconds; together with clickCount it
     * counts a run of quick taps.
     */
    var lastClickTime: Long = 0
    var clickCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me_info)
        // refreshUi runs before the WeChat row is forced visible, so the row is visible whether or
        // not refreshUi found a user.
        refreshUi()
        val mBindWxLayout = findViewById<LinearLayout>(ViewIds.Id.mBindWxLayout)
        mBindWxLayout.setVisible(true)
    }

    /**
     * Can be called again and again: each call overwrites texts, colors and listeners instead of
     * adding new ones. If AccountStore.user is null, only the toolbar, the title and the nickname,
     * avatar and logout listeners are set, and the user-specific rows keep their layout defaults.
     */
    private fun refreshUi() {
        findViewById<Toolbar>(ViewIds.Id.toolbar).navigationIcon =
            getDrawableOf(
                this,
                R.drawable.svg_back_dark
            )
        findViewById<Toolbar>(ViewIds.Id.toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle).text =
            getStringOf(this, R.string.account_msg)
        findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle).setTextColor(
            getColorOf(
                this,
                R.color.colorToolBarText
            )
        )
        // Five quick taps on the title show the distribution channel
       findViewById<EmojiAppCompatTextView>(ViewIds.Id.midTitle).setOnClickListener {
            // A tap more than 1000 ms after the previous one starts a new run at 1, and a closer
            // tap adds one. For example, taps at 0, 400, 800, 1200 and 1600 ms reach 5. A pause of
            // 1500 ms before the fourth tap would reset the count to 1.
            clickCount = if((SystemClock.elapsedRealtime() - lastClickTime) > 1000 ){
                1
            }else {
                ++clickCount
            }

            lastClickTime = SystemClock.elapsedRealtime()

            // On the fifth quick tap the count goes back to 0, so the toast needs another full run
            // of five taps.
            if(clickCount >= 5 ) {
                ToastUtils.show("${MyApp.instance.channel}")
                clickCount = 0
            }
        }
        val user = AccountStore.user
        if (user != null) {
            // When LogUtils reports logged in, avatar and nickname come from the `me` entry of the
            // CoterieStore response rather than from AccountStore.user. If the response or `me` is
            // null, neither view is updated.
            if (LogUtils.isLoggedIn()) {
                val response = CoterieStore.getCoterie("")
                if (response != null) {
                    response.me?.apply {
                        val avatar = findViewById<AppCompatImageView>(ViewIds.Id.avatar)
                        // The size suffix is computed from the avatar view itself and appended to
                        // the image URL before loading, with a default head image as placeholder.
                        GlideLoader.with(this@MyInfoActivity)
                            .load(
                                this.avatar?.url.toString() + CoterieTextUtils.instance.buildOssSizeSuffix(
                                    findViewById(ViewIds.Id.avatar)
                                )
                            )
                            .placeholder(R.drawable.svg_select_user_head_img_default_img)
                            .transform(com.werb.a.e())
                            .into(avatar)
                        findViewById<EmojiAppCompatTextView>(ViewIds.Id.nickname).text =
                            this.nickname
                    }
                }
            } else {
                // Otherwise the avatar and nickname are taken directly from the stored user.
                val avatar = findViewById<AppCompatImageView>(ViewIds.Id.avatar)
                GlideLoader.with(this)
                    .load(
                        user.avatar?.url.toString() + CoterieTextUtils.instance.buildOssSizeSuffix(
                            findViewById(ViewIds.Id.avatar)
                        )
                    )
                    .placeholder(R.drawable.svg_select_user_head_img_default_img)
                    .transform(com.werb.a.e())
                    .into(avatar)
                findViewById<EmojiAppCompatTextView>(ViewIds.Id.nickname).text = user.nickname
            }

            // The account number and phone row are filled from the stored user in both branches
            // above.
            findViewById<AppCompatTextView>(ViewIds.Id.id).text = user.no
            updatePhoneRow(user)
            // If login_methods is null, the WeChat row is left untouched, including its text,
            // color, listener and the wxNotBound value.
            val loginMethods = user.login_methods
            loginMethods?.let {
                // Any entry equal to "wechat" counts as bound. The row then shows the WeChat
                // nickname, or the generic "already bound" text when that nickname is null or
                // empty.
                if (loginMethods.contains("wechat")) {
                    wxNotBound = false
                    findViewById<EmojiAppCompatTextView>(ViewIds.Id.mWxIsBind).text =
                        if (user.wechat_nickname.isNullOrEmpty()) getStringOf(
                            this,
                            R.string.already_bind
                        ) else user.wechat_nickname
                    findViewById<EmojiAppCompatTextView>(ViewIds.Id.mWxIsBind).setTextColor(
                        getColorOf(
                            this,
                            (R.color.color_858585)
                        )
                    )
                    // Tapping a bound WeChat row asks before unbinding. The dialog's button
                    // depends on whether the user has a phone number.
                    findViewById<LinearLayout>(ViewIds.Id.mBindWxLayout).setOnClickListener {
                        val supportFragmentManager = supportFragmentManager
                        AskDialog.newInstance().apply {
                            // Without a phone number, the only action offered is binding one
                            // through BindPhoneActivity with 4, the same value passed from the
                            // phone row.
                            if (user.phone_number.isNullOrEmpty()) {
                                setTitle(getStringOf(this@MyInfoActivity, R.string.unbind_weixin_without_phonenum_dialog_msg))
                                positive(getStringOf(this@MyInfoActivity, R.string.bind)) {
                                    BindPhoneActivity.start(this@MyInfoActivity, 4)
                                }
                            } else {
                                setTitle(getStringOf(this@MyInfoActivity, R.string.unbind_weixin_dialog_msg))
                                positive(getStringOf(this@MyInfoActivity, R.string.unbind)) {
                                    // With a phone number, RegisterActivity opens with the stored
                                    // country code (or "" when null), the phone number and type 8.
                                    RegisterActivity.start(this@MyInfoActivity, user.country_code ?: "", user.phone_number!!, 8)
                                }
                            }
                        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
                    }
                } else {
                    // The unbound state is recorded so that the next WxLoginCodeEvent reaches
                    // bindWx.
                    wxNotBound = true
                    findViewById<EmojiAppCompatTextView>(ViewIds.Id.mWxIsBind).text =
                        getStringOf(this, R.string.click_to_bind)
                    findViewById<EmojiAppCompatTextView>(ViewIds.Id.mWxIsBind).setTextColor(
                        getColorOf(
                            this,
                            R.color.colorAccent
                        )
                    )
                    findViewById<LinearLayout>(ViewIds.Id.mBindWxLayout).setOnClickListener {
                        // The user-info request goes out through ShareManager only when WeChat is
                        // installed. Otherwise a single-button dialog is shown and nothing else
                        // happens.
                        if (AppInstallChecker.isWeChatInstalled()) {
                            ShareManager().share(
                                ShareData(
                                    ShareTo.WECHAT.name,
                                    ShareType.OPEN_WECHAT_GET_USERINFO.name,
                                    shareApp = ShareApp()
                                )
                            )
                        } else {
                            val supportFragmentManager = supportFragmentManager
                            AskDialog.newInstance().apply {
                                title(getStringOf(this@MyInfoActivity, R.string.wx_exist))
                                setSingleButton(true)
                                positive(getStringOf(this@MyInfoActivity, R.string.hao))
                            }.show(supportFragmentManager, AskDialog::class.java.simpleName)
                        }
                    }
                }
            }

        }
        // Nickname and avatar edits go to the coterie member screens when LogUtils reports logged
        // in, and to this package's own screens otherwise.
        findViewById<LinearLayout>(ViewIds.Id.nicknameLayout).setOnClickListener {
            if(LogUtils.isLoggedIn()){
                CoterieMeNameActivity.start(this, "")
            }else{
                MyNameActivity.start(this)
            }
        }
        findViewById<LinearLayout>(ViewIds.Id.avatarLayout).setOnClickListener {
            if(LogUtils.isLoggedIn()){
                CoterieMeAvatarActivity.launch(this, "")
            }else{
                MyAvatarActivity.start6(this)
            }
        }
        findViewById<LinearLayout>(ViewIds.Id.exitLayout).setOnClickListener {
            showLogoutDialog()
        }
    }

    /**
     * Chooses the phone row's state only from whether phone_number is null or empty. It overwrites
     * the text, color and click listener each time, so a later call with a changed user switches
     * the row cleanly.
     */
    private fun updatePhoneRow(user: UserInfo) {
        when {
            user.phone_number.isNullOrEmpty() -> {
                findViewById<EmojiAppCompatTextView>(ViewIds.Id.mPhoneIsBind).setTextColor(
                    getColorOf(
                        this,
                        R.color.colorAccent
                    )
                )
                findViewById<EmojiAppCompatTextView>(ViewIds.Id.mPhoneIsBind).text =
                    getStringOf(this, R.string.click_to_bind)
                findViewById<LinearLayout>(ViewIds.Id.mBindPhoneLayout).setOnClickListener {
                    // An empty number turns the row into a "click to bind" link that starts
                    // BindPhoneActivity with 4.
                    BindPhoneActivity.start(this, 4)
                }
            }
            else -> {
                findViewById<EmojiAppCompatTextView>(ViewIds.Id.mPhoneIsBind).setTextColor(
                    getColorOf(
                        this,
                        R.color.color_858585
                    )
                )
                findViewById<EmojiAppCompatTextView>(ViewIds.Id.mPhoneIsBind).text =
                    maskPhone(user.phone_number!!)
                findViewById<LinearLayout>(ViewIds.Id.mBindPhoneLayout).setOnClickListener {
                    val supportFragmentManager = supportFragmentManager
                    AskDialog.newInstance().apply {

                        title(getStringOf(this@MyInfoActivity, R.string.bind_change_number_title))
                        // The country code gets a "+" only when non-empty. For example, "86" gives
                        // "+86", while null or "" gives an empty first argument. The masked number
                        // fills the second argument of the message format.
                        content(
                            String.format(
                                getStringOf(this@MyInfoActivity, R.string.bind_change_number_msg),
                                if (user.country_code.isNullOrEmpty()) "" else "+" + user.country_code,
                                maskPhone(user.phone_number ?: "")
                            )
                        )
                        positive(getStringOf(this@MyInfoActivity, R.string.change_bind)) {
                            // RegisterActivity opens with registerType 9, the stored country code
                            // (or "" when null) and the current number.
                            RegisterActivity.start(
                                this@MyInfoActivity,
                                user.country_code ?: "",
                                user.phone_number!!,
                                registerType = 9

                            )
                        }
                    }.show(supportFragmentManager, AskDialog::class.java.simpleName)

                }
            }
        }
    }

    /**
     * Sends the WeChat code to LoginViewModel.bindWx. On success it either refreshes this screen
     * or hands over to the existing-account screen.
     */
    private fun bindWx(event: WxLoginCodeEvent) {
        // After a successful bind, the user is fetched again and stored in AccountStore before
        // refreshUi, so the WeChat row is redrawn from the new login_methods. WxBindSuccessEvent
        // is posted after the toast.
        loginViewModel.bindWx(event.code, success = { bindInfo ->
            if (bindInfo.bindSuccess) {
                userViewModel.loadUserInfo({
                    AccountStore.user = it
                    refreshUi()
                    ToastUtils.show(getStringOf(this, R.string.bind_success))
                    EventBus.getDefault().post(WxBindSuccessEvent())
                })
            } else if (bindInfo.user != null) {
                // When the bind did not succeed but the result carries a user, the whole bind
                // result is passed to CourseNavigator.navigateToExistAccountInfo.
                CourseNavigator.navigateToExistAccountInfo(this, bindInfo)
            }
        }, error = { ex ->
            when (ex.error.error.code) {
                "already_used" -> {
                    // Only the "already_used" error code gets a dialog. Any other error code
                    // produces no visible reaction here.
                    val supportFragmentManager = supportFragmentManager
                    AskDialog.newInstance().apply {
                        title(getStringOf(this@MyInfoActivity, R.string.wx_has_already_used_by_other))
                        setSingleButton(true)
                        positive(getStringOf(this@MyInfoActivity, R.string.hao))
                    }.show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        })
    }

    /**
     * Results that are not RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Request code 84 runs the same reload, refresh, toast and WxBindSuccessEvent
                // steps as a successful bindWx.
                84 -> {
                    userViewModel.loadUserInfo({
                        AccountStore.user = it
                        refreshUi()
                        ToastUtils.show(getStringOf(this, R.string.bind_success))
                        EventBus.getDefault().post(WxBindSuccessEvent())
                    })
                }
            }
        }
    }

    /**
     * The server logout runs only after the dialog's positive button. Its callback clears the
     * stored account with AccountStore.logout(true).
     */
    private fun showLogoutDialog() {
        val supportFragmentManager = supportFragmentManager
        AskDialog.newInstance().apply {
            title(getStringOf(this@MyInfoActivity, R.string.logout))
            positive {
                loginViewModel.logout {
                    AccountStore.logout(true)
                    // After AccountStore.logout, the activity finishes only if LogUtils still
                    // reports logged in; otherwise it stays open.
                    if (LogUtils.isLoggedIn()) {
                        finish()
                    }
                }
            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)

    }

    /**
     * Every handler below runs on the main thread, as ThreadMode.MAIN requires, so each can call
     * refreshUi and touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun spaceMeUpdateEvent(event: UserInfoHolder) {
        Log.d("MyEventBus", "${javaClass.name} ChangePhoneSuccessEvent $event")
        refreshUi()
    }


    /**
     * A WeChat code is acted on only while wxNotBound is true. Codes arriving while the row shows
     * a bound account are dropped without logging.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun wxLoginCodeEvent(event: WxLoginCodeEvent) {
        if (wxNotBound) {
            Log.d("MyEventBus", "${javaClass.name} WxLoginCodeEvent $event")
            bindWx(event)
        }
    }

    /**
     * After an unbind, a toast appears and refreshUi rereads AccountStore.user to redraw the
     * WeChat row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun wxUnBindSuccessEvent(event: WxUnBindSuccessEvent) {
        Log.d("MyEventBus", "${javaClass.name} WxUnBindSuccessEvent $event")
        ToastUtils.show(this, getStringOf(this, R.string.unbind_success))
        refreshUi()
    }

    /**
     * After a phone change, a toast appears and the phone row is redrawn from AccountStore.user
     * through refreshUi.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun changePhoneSuccessEvent(event: ChangePhoneSuccessEvent) {
        Log.d("MyEventBus", "${javaClass.name} ChangePhoneSuccessEvent $event")
        ToastUtils.show(this, getStringOf(this, R.string.change_success))
        refreshUi()
    }

    /**
     * A MyInfoEvent only triggers a redraw; no event field is read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun myInfoEvent(event: MyInfoEvent) {
        Log.d("MyEventBus", "${javaClass.name} MyInfoEvent $event")
        refreshUi()
    }

    /**
     * Only BindPhoneEvent types 4 and 5 cause a redraw. Type 4 matches the value this screen
     * passes to BindPhoneActivity.start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bindPhoneEvent(event: BindPhoneEvent) {
        if (event.type == 5 || event.type == 4) {
            Log.d("MyEventBus", "${javaClass.name} BindPhoneEvent $event")
            runOnUiThread {
                refreshUi()
            }
        }
    }

    /**
     * Every path out of the screen goes through finish, including the toolbar back arrow, so each
     * exit plays the slide-back animation that reverses the one in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
