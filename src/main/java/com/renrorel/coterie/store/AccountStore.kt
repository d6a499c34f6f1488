/*
 * Persists the signed-in account, its token and assorted flags as strings, ints and booleans in
 * two private SharedPreferences files, and runs the login and logout side effects. Assigning
 * `user` stores it as JSON. If it carries an access token that differs from the stored one, that
 * token is stored too and, provided the user write committed, the app, chat auth and push service
 * are notified. `logout` wipes MMKV, caches, two databases and the main file, then emits a session
 * event that is throttled before it reaches EventBus.
 */
package com.renrorel.coterie.store

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.google.gson.Gson
import com.renrorel.coterie.BaseApp
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.db.AppDatabase
import com.renrorel.coterie.db.cache.AppCacheDatabase
import com.renrorel.coterie.im.presentation.business.AuthManager
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.renrorel.coterie.ui.login.SessionEvent
import com.renrorel.coterie.ui.login.Token
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.PlaybackSpeedManager
import com.tencent.mmkv.MMKV
import com.tendcloud.tenddata.TCAgent
import com.tendcloud.tenddata.TDAccount
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * 存储用户及用户相关信息到SharedPreferences,<br/>
 * 提供登录/登出等功能
 */
object AccountStore : KodeinAware {
  override val kodein by closestKodein(MyApp.instance)

  /**
   * Resolved from Kodein on first access, which happens in `logout`.
   */
  private val mmkv: MMKV by instance("MMKV_DEFAULT")

  private var mainConfigName = "main_config"

  private var commonConfigName = "common_config"

  /**
   * Opened when the object is first touched, so `BaseApp.instance` must already exist by then.
   */
  private val mainPrefs: SharedPreferences = BaseApp.instance.getSharedPreferences(mainConfigName, Context.MODE_PRIVATE)

  /**
   * `logout` clears only `mainPrefs`, so values kept here outlive a session.
   */
  private val commonPrefs: SharedPreferences = BaseApp.instance.getSharedPreferences(commonConfigName, Context.MODE_PRIVATE)

  var isShownMarkPopHint: Boolean
    get() = mainPrefs.getBoolean("shown_mark_pop_hint", false)
    set(value) {
      saveBoolean("shown_mark_pop_hint", value)
    }

  var imAccount: String
    get() = mainPrefs.getString("im_account", "")
    set(value) {
      saveString("im_account", value)
    }

  var imToken: String
    get() = mainPrefs.getString("im_token", "")
    set(value) {
      saveString("im_token", value)
    }
  var hwkey: String
    get() = mainPrefs.getString("hwkey", "")
    set(value) {
      saveString("hwkey", value)
    }

  var isShortcut: Boolean
    get() = mainPrefs.getBoolean("shortcut", false)
    set(value) {
      saveBoolean("shortcut", value)
    }

  var token: Token?
    get() {
      val token = mainPrefs.getString("token", null)
      // Each read parses a fresh `Token`, and a missing or empty entry yields null.
      return if (!TextUtils.isEmpty(token)) Gson().fromJson(token, Token::class.java) else null
    }
    set(token) {
      // Gson writes null as the text "null", which the getter parses back to null.
      val data = Gson().toJson(token)
      saveString("token", data)
      LogUtils.log(msg = "save token succeed")
    }

  var user: UserInfo?
    get() {
      val data = mainPrefs.getString("user", "")
      return if (TextUtils.isEmpty(data)) null else Gson().fromJson(data, UserInfo::class.java)
    }
    set(user) {
      val data = Gson().toJson(user)
      // The user is written first, and its commit result gates the login notifications below.
      val saved = saveString("user", data)
      user?.access_token?.let {
        // token 未变化时不再处理
        if (token == null || (it.token != token?.token)) {
          // Stored before the notifications, so listeners that read `token` already see the new
          // value.
          token = it

          // 集客上报
          TCAgent.onLogin(user?.id, TDAccount.AccountType.ANONYMOUS, user?.nickname)

          // If the user write failed, the token above is kept, but no login event or push setup
          // happens.
          if (saved) {
            BaseApp.onLogin()
            EventBus.getDefault().post(SessionEvent(true))
            AuthManager.login()
            LogUtils.log("push", "set user  initCloudChannel")

            //阿里推送统计用户
            val cloudPushService = PushServiceFactory.getCloudPushService()
            // With no push device id yet, the channel is initialised; otherwise the account is
            // bound to the existing device.
            if (cloudPushService.deviceId.isNullOrEmpty()) {
              BaseApp.initCloudChannel(MyApp.instance)
            } else {
              BaseApp.bindPushAccount(MyApp.instance)
            }
          }
        }
      }
    }

  var checkUpdateId: String
    get() = mainPrefs.getString("check_update_id", "")
    set(value) {
      saveString("check_update_id", value)
    }
  var checkNoticeId: String
    get() = mainPrefs.getString("check_notice_id", "")
    set(value) {
      saveString("check_notice_id", value)
    }

  /**
   * -1 means no count has been stored yet.
   */
  var checkUpdateCount: Int
    get() = mainPrefs.getInt("check_update_count", -1)
    set(value) {
      saveInt("check_update_count", value)
    }

  var checkNoticeCount: Int
    get() = mainPrefs.getInt("check_notice_count", -1)
    set(value) {
      saveInt("check_notice_count", value)
    }

  var isPrivateProtocolAgree: Boolean
    get() = commonPrefs.getBoolean("private_protocol_agree", false)
    set(value) {
      // Saved to `commonPrefs`, so logout does not reset this agreement.
      saveBoolean("private_protocol_agree", value, commonPrefs)
    }

  var newUuidDeviceId: String
    get() = mainPrefs.getString("new_uuid_device_id", "")
    set(value) {
      saveString("new_uuid_device_id", value)
    }

  var quickAccount: String
    get() = mainPrefs.getString("quick_account", "")
    set(value) {
      saveString("quick_account", value)
    }

  var quickPassword: String
    get() = mainPrefs.getString("quick_password", "")
    set(value) {
      saveString("quick_password", value)
    }

  /**
   * 登出
   */
  fun logout(showTip: Boolean = false, isKicked: Boolean = false) {
    mmkv.clearAll()
    CoterieStore.clearCache()
    // Must be read before `mainPrefs` is cleared below, or the alias could not be removed.
    val userId = user?.id
    val cloudPushService = PushServiceFactory.getCloudPushService()
    LogUtils.log("push", "logout  userId $userId")
    var shouldShowTip = showTip
    // With a signed-in user, a tip is forced unless kicked, and a kicked logout keeps the caller's
    // `showTip`; with no user, `showTip` is used as given.
    if (userId != null) {
      // 未被踢下线时显示提示
      if (!isKicked) {
        shouldShowTip = true
      }
      // The alias removal runs asynchronously, and either outcome is only logged.
      cloudPushService.removeAlias(userId, object : CommonCallback {
        override fun onSuccess(response: String) {
          LogUtils.log("push", "logout  removeAlias onSuccess")
          LogUtils.log("Ali-Push-bind-user", "remove user failed Success")
        }

        override fun onFailed(errorCode: String, errorMessage: String) {
          LogUtils.log("push", "logout  removeAlias onFailed")
        }
      })
    }
    AuthManager.logout2()
    LogUtils.onLogout(MyApp.instance)
    val db = AppDatabase.instance
    // Both table wipes run in the background, so `logout` returns before they finish.
    GlobalScope.launch(Dispatchers.IO) {
      db.runInTransaction {
        db.appDao().deleteAll()
      }
    }
    val cacheDB = AppCacheDatabase.getInstance()
    GlobalScope.launch(Dispatchers.IO) {
      cacheDB.runInTransaction {
        cacheDB.imUserDao().deleteAll()
        cacheDB.imMsgDao().deleteAll()
      }
    }


    // 清除所有保存的用户信息
    val editor = mainPrefs.edit()
    editor.clear()
    // The logout event is emitted only when the clear commits.
    if (editor.commit()) {
      // 发送事件
      sessionEvents.onNext(SessionEvent(false, shouldShowTip, isKicked))
    }

    ImNotificationRepository.onLogout()

    PlaybackSpeedManager.clearSpeeds()
  }

  /**
   * 保存数据
   */
  private fun saveString(key: String, value: String): Boolean {
    val editor = mainPrefs.edit()
    editor.putString(key, value)
    return editor.commit()
  }

  private fun saveInt(key: String, value: Int): Boolean {
    val editor = mainPrefs.edit()
    editor.putInt(key, value)
    return editor.commit()
  }

  /**
   * When no file is passed, the value goes to `mainPrefs`.
   */
  private fun saveBoolean(key: String, value: Boolean, preferences: SharedPreferences? = null): Boolean {
    val editor = preferences?.edit() ?: mainPrefs.edit()
    editor.putBoolean(key, value)
    return editor.commit()
  }

  /**
   *  发送登出事件
   */
  private val sessionEvents: PublishSubject<SessionEvent> = PublishSubject.create()
  init {
    sessionEvents.throttleFirst(2000, TimeUnit.MILLISECONDS).subscribe {
      EventBus.getDefault().post(it)
    }
  }

}
