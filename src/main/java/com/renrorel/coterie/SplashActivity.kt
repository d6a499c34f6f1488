/*
 * Shows the splash screen and decides when to leave it. A clipboard deep link may first be written
 * into the launch intent as a push payload. Storage permissions are then requested. If they are
 * granted, the app opens the home screen after a short delay and, in the background, may create a
 * device id. If they are refused, a dialog ends in finish() whichever button is pressed. New
 * intents and session events re-enter the same flow: a new intent repeats the permission request,
 * and a session event can open the home screen directly.
 */
package com.renrorel.coterie

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.renrorel.coterie.extension.findClipBoardDeepLink
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.PushNotify
import com.renrorel.coterie.model.Skip
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.login.SessionEvent
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.DeviceIdUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.dialog.AskDialog
import com.netease.nimlib.sdk.util.NIMUtil
import com.werb.azure.Azure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SplashActivity : AppBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // On API 29 and above, the flow starts only from the icon's click listener. The
        // lifecycle-bound coroutine below does the clicking, so it is cancelled if the activity is
        // destroyed first.
        if (Build.VERSION.SDK_INT >= 29) {
            findViewById<AppCompatImageView>(R.id.appIcon)
                .setOnClickListener { onReceivedError() }

            // Trigger the icon click shortly after start so the flow continues on its own
            lifecycleScope.launch(Dispatchers.Main) {
                delay(100)
                findViewById<AppCompatImageView>(R.id.appIcon)
                    .performClick()
            }
        } else {
            onReceivedError()
        }
    }

    /**
     * A clipboard link is used only when the intent carries no push payload, so an existing push
     * wins. The link is encoded twice: Skip becomes a JSON string inside PushNotify.skip, and
     * PushNotify itself becomes JSON under IntentKeys.pushNotify.
     */
    private fun onReceivedError() {
        var jumpUrl = findClipBoardDeepLink(this)
        if (jumpUrl != null && intent.getStringExtra(IntentKeys.pushNotify) == null) {
            val gson = Gson()
            val pushNotify = PushNotify()
            pushNotify.skip = gson.toJson(Skip(deeplink = jumpUrl.jumpUrl))
            intent.putExtra(
                IntentKeys.pushNotify,
                gson.toJson(pushNotify)
            )
        }

        requestStoragePermission(intent)
    }

    /**
     * Reruns the permission step with the new intent. The activity's intent property is not
     * replaced here, so sessionEvent still navigates with the old one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        requestStoragePermission(intent)
    }

    private fun requestStoragePermission(intent: Intent?) {

        Azure(this).permissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe { isAzured ->
            if (!isAzured) {
                // Both dialog buttons call finish(), so refusing permissions always closes the
                // splash.
                val askDialog = AskDialog.newInstance()
                askDialog.content(stringOf(R.string.miss_permission))
                askDialog.positive(stringOf(R.string.me_setting)) {
                    openAppSettings()
                    finish()
                }

                askDialog.negative {
                    finish()
                }
                askDialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
            } else {
                // With a null intent, no navigation is scheduled. Otherwise, home opens 600 ms
                // later unless the lifecycle ends first.
                intent?.let {
                    lifecycleScope.launch(Dispatchers.Main) {
                        delay(600)
                        this@SplashActivity.jumpToHome(it)
                    }
                }

                // GlobalScope keeps this work running after the activity finishes. Build.SERIAL
                // may throw, which leaves "unknown". A new id is generated only when the serial is
                // empty or "unknown" and no stored uuid exists.
                GlobalScope.launch(Dispatchers.IO) {
                    if (NIMUtil.isMainProcess(this@SplashActivity)) {
                        var unknown: String? = "unknown"
                        try {
                            unknown = Build.SERIAL
                        } catch (_: Exception) {
                        }
                        LogUtils.log("GetDeviceId", "before initDeviceId serial $unknown   ${AccountStore.newUuidDeviceId} ----")
                        if (unknown.isNullOrEmpty() || unknown == "unknown") {
                            // 需要生成新的设备 uuid
                            if (AccountStore.newUuidDeviceId.isNullOrEmpty()) {
                                DeviceIdUtils.initDeviceId()
                            }
                        }

                    }
                }
            }
        }.request()
    }

    override fun finish() {
        super.finish()
        // Applies a fade transition on every finish, including both dialog exits.
        overridePendingTransition(R.anim.toast_anim_alpha_0_1, R.anim.toast_anim_alpha_1_0)
    }

    private fun jumpToHome(it: Intent) {
        // Resets the isShare preference to false before each navigation to home.
        LogUtils.putPreference(this, AppConfig.isShare, false)
        NewHomeActivity.start(this, it)
    }

    /**
     * Runs on the main thread. It opens home only for a logged-in user whose session event is not
     * expired, independently of the delayed jump.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sessionEvent(event: SessionEvent) {
        if (LogUtils.isLoggedIn()) {
            if (!event.isExpired()) {
                jumpToHome(intent)
            }
        }
    }
}
