package com.renrorel.coterie

import com.fm.openinstall.OpenInstall
import com.renrorel.coterie.im.presentation.business.NimManager
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.subscriber.CoterieSubscriberIndex
import com.renrorel.coterie.utils.LogUtils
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
