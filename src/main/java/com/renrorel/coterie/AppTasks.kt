package com.renrorel.coterie

import com.fm.openinstall.OpenInstall
import com.renrorel.coterie.im.presentation.business.NimManager
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.subscriber.CoterieSubscriberIndex
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.card.DivisionViewHolder
import com.renrorel.coterie.widget.card.EmptyViewHolder
import com.renrorel.coterie.widget.card.LineViewHolder
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.EventBus

/**
 * The start-up work of the process, split in four steps (FirstTaskRunner … FourthTaskRunner):
 * the first runs in Application.onCreate, the others are posted to the main looper after it.
 */
internal object AppTasks {

    /** The default EventBus with the app's subscriber index: installed once, before anything registers. */
    val eventBus: EventBus by lazy { EventBus.builder().addIndex(CoterieSubscriberIndex()).installDefaultEventBus() }

    /** Activity tracking for the top activity and the foreground state. */
    fun runFirst() {
        ForegroundObserver.register(MyApp.instance)
        // The empty-list, gap and line rows that lists add without registering a holder for them
        MoreAdapter.globals += listOf(
            RegisterItem(R.layout.widget_view_empty, EmptyViewHolder::class.java),
            RegisterItem(R.layout.layout_division, DivisionViewHolder::class.java),
            RegisterItem(R.layout.layout_view_line, LineViewHolder::class.java)
        )
    }

    /** Push channel, for a user already logged in. */
    fun runSecond() {
        if (AccountStore.user != null) {
            BaseApp.initCloudChannel(MyApp.instance)
        }
    }

    /** IM SDK. */
    fun runThird() {
        NimManager.initSdk(MyApp.instance)
    }

    /** Install attribution (wake-ups from links are read by ThirdLaunchActivity). */
    fun runFourth() {
        OpenInstall.init(MyApp.instance)
        LogUtils.log("AppTasks", "start-up tasks done")
    }
}
