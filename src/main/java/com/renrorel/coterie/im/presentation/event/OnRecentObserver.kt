package com.renrorel.coterie.im.presentation.event

import com.renrorel.coterie.im.presentation.dispatch.SessionUnreadHolder
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.model.RecentContact
import org.greenrobot.eventbus.EventBus

class OnRecentObserver : Observer<List<RecentContact>> {
  override fun onEvent(t: List<RecentContact>) {
    // One SessionUnreadHolder is posted per contact; an empty list posts nothing.
    t.forEach {
      EventBus.getDefault()
        .post(
          SessionUnreadHolder(it.contactId, it.unreadCount, it.time),
        )
    }
  }
}
