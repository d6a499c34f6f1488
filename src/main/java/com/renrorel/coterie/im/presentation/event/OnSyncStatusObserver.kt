package com.renrorel.coterie.im.presentation.event

import com.renrorel.coterie.im.presentation.dispatch.LoginState
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus
import org.greenrobot.eventbus.EventBus

class OnSyncStatusObserver : Observer<LoginSyncStatus> {
  override fun onEvent(status: LoginSyncStatus) {
    // Only a completed sync posts LoginState(true); other statuses post nothing.
    if (status == LoginSyncStatus.SYNC_COMPLETED) {
      EventBus.getDefault().post(LoginState(true))
    }
  }
}
