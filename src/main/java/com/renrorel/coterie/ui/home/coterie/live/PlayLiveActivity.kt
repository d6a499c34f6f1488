package com.renrorel.coterie.ui.home.coterie.live

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.R
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.extension.stringOf as contextString
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.MiniLiveFloatView
import com.renrorel.coterie.widget.dialog.AskDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlayLiveActivity : LiveBaseActivity() {
    inner class PauseClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            callHideInputMethod()
            // Other status values make this click do nothing beyond hiding the keyboard.
            if (accessLiveResponse.status == 4) {
                val resumeDialog = AskDialog.newInstance().apply {
                    setTitle(contextString(R.string.want_resume_live))
                    setMessage(contextString(R.string.want_resume_live_desc))
                    setOnConfirm {
                        liveViewModel.resumeLive(liveId, liveSession)
                    }
                }
                resumeDialog.show(
                    this@PlayLiveActivity.supportFragmentManager,
                    AskDialog::class.java.simpleName
                )
            } else if (accessLiveResponse.status == 2) {
                val pauseDialog = AskDialog.newInstance().apply {
                    setTitle(contextString(R.string.pause_live_or_not))
                    setMessage(contextString(R.string.pause_live_or_not_desc))
                    setOnConfirm {
                        liveViewModel.pauseLive(liveId, liveSession)
                    }
                }
                pauseDialog.show(
                    this@PlayLiveActivity.supportFragmentManager,
                    AskDialog::class.java.simpleName
                )
            }
        }
    }

    inner class RefreshClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            callHideInputMethod()
            if (callIsHasPPT()) {
               // The loading overlay is shown only when there is a PPT, but it is hidden after one
               // second in every case.
               cloudView.showLoading(true)
            }
            cloudView.stop()
            //立即开始播放
            startPlay()
            lifecycleScope.launch {
                delay(1000)
                cloudView.showLoading(false)
            }
        }
    }

    inner class FinishClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            callHideInputMethod()
            val askDialog = AskDialog.newInstance().apply {
                setTitle(contextString(R.string.stop_live_or_not))
                setMessage(contextString(R.string.stop_live_or_not_desc))
                setOnConfirm {
                    liveViewModel.endLive(identifier, liveId)
                }
            }
            askDialog.show(this@PlayLiveActivity.supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    /**
     * Lazy, so one dialog instance is reused for every network retry prompt.
     */
    private val loadingDialog by lazy {
        AskDialog.newInstance().apply {
            setTitle(contextString(R.string.no_network_try_when_connected))
            setOnConfirm(contextString(R.string.refresh)) {
                cloudView.stop()
                startPlay()
            }
        }
    }

    private val currentUserId by lazy { AccountStore.user?.id ?: "" }

    inner class ViewerListObserver : Observer<List<AccessLiveResponse>> {
        override fun onChanged(kickedUsers: List<AccessLiveResponse>) {
            val kickedUserIds = kickedUsers.map { viewer -> viewer.userId }
            if (kickedUserIds.contains(currentUserId)) {
                //被踢下线了
                cloudView.stop()
                ToastUtils.show(contextString(R.string.kick_3))
                lifecycleScope.launch {
                    // Leaving after 1.5 s gives the toast time to be read. The coroutine is tied
                    // to the activity lifecycle.
                    delay(1500)
                    onBackPressed()
                }
            }
        }
    }

    /**
     * 跳转到指定用户的个人页面
     */
    private fun goUserHomeLaunch(uid: String) {
        lifecycleScope.launch {
            // With no floating window, the profile opens directly and the live view stays in this
            // activity.
            if (!callShouldShowFloatWindow()) {
                ProfileActivity.start(this@PlayLiveActivity, identifier, UserInfo().apply { id = uid })
                return@launch
            }
            val applyOrShowFloatWindow = FloatWindowManager.getInstance().applyOrShowFloatWindow(this@PlayLiveActivity) {
                (cloudView.parent as ViewGroup).removeView(cloudView)
                // Built on the application context, as the floating view is kept outside this
                // activity.
                MiniLiveFloatView(this@PlayLiveActivity.applicationContext).apply {
                    val v: View =
                        View.inflate(
                            context,
                            R.layout.widget_view_float_audio_view,
                            null
                        )
                    setLiveView(cloudView.addChild(v))
                    bind(accessLiveResponse, identifier, liveId)
                }
            }

            LogUtils.log("goUserHomeLaunch applyOrShowFloatWindow = $applyOrShowFloatWindow")

            // Registered after the float window request. When it is denied, playback ends, the
            // profile opens, and this activity closes through the superclass back press.
            FloatWindowManager.getInstance().onDenied {
                //结束播放
                finishPlayback()
                //跳转到用户的个人页面
                ProfileActivity.start(this@PlayLiveActivity, identifier, UserInfo().apply { id = uid })
                //退出页面
                invokeSuperBackPress()
            }
            // Only a true result opens the profile here. On denial the profile is opened by the
            // onDenied callback instead.
            if (applyOrShowFloatWindow) {
                //跳转到用户的个人页面
                ProfileActivity.start(this@PlayLiveActivity, identifier, UserInfo().apply { id = uid })
            }
        }
    }

}
