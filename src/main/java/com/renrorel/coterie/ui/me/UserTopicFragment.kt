package com.renrorel.coterie.ui.me

import com.renrorel.coterie.ui.home.coterie.TopicOperationEvent
import com.renrorel.coterie.ui.media.audio.AudioSpeedEvent
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.ui.service.UpLoad
import com.renrorel.coterie.ui.service.UploadEvent
import com.renrorel.coterie.utils.show as toast
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The signed-in user's topics (MyTopicsActivity's first tab); the check-in notes are UserPunchFragment.
 * Its EventBus handlers are its own (the subscriber index names them here); they do as the notes' do.
 */
class UserTopicFragment : UserPunchFragment() {
    override val topicType = "topic"

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun audioStateEvent(event: AudioStateEvent) = super.audioStateEvent(event)

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun audioSpeedEvent(event: AudioSpeedEvent) = super.audioSpeedEvent(event)

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun topicActionEvent(event: TopicOperationEvent) = super.topicActionEvent(event)

    /** A topic was published: its message shows. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UploadEvent) {
        if (event.state == UpLoad.succeed) activity?.run { toast(event.message ?: "") }
    }
}
