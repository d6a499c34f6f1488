/*
 * Starts the NIM SDK for the app and connects its event streams to the app's observer classes.
 * initSdk builds the storage and thumbnail options and passes any IM credentials saved in
 * AccountStore. Only in the main process does it register each observer with the SDK's message,
 * team and auth observer services. It also installs CustomAttachParser there. Each observer is a
 * single lazily created instance, so every registration call passes the same object.
 */
package com.renrorel.coterie.im.presentation.business

import android.content.Context
import com.renrorel.coterie.im.ImConfig
import com.renrorel.coterie.im.presentation.event.OnCustomNotification
import com.renrorel.coterie.im.presentation.event.OnNewMessageRecv
import com.renrorel.coterie.im.presentation.event.OnOnlineStatusObserver
import com.renrorel.coterie.im.presentation.event.OnRecallObserver
import com.renrorel.coterie.im.presentation.event.OnRecentObserver
import com.renrorel.coterie.im.presentation.event.OnSyncStatusObserver
import com.renrorel.coterie.im.presentation.event.OnTeamRemove
import com.renrorel.coterie.im.presentation.event.OnTeamUpdate
import com.renrorel.coterie.im.presentation.model.CustomAttachParser
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.LogUtils
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.SDKOptions
import com.netease.nimlib.sdk.auth.AuthServiceObserver
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.team.TeamServiceObserver
import com.netease.nimlib.sdk.util.NIMUtil

object NimManager {
    /**
     * lazy keeps one instance for the object's lifetime, so the paired false and true calls in
     * registerObservers pass the same observer.
     */
    private val incomingMessageObserver by lazy { OnNewMessageRecv() }

    private val teamUpdateObserver by lazy { OnTeamUpdate() }

    private val teamRemoveObserver by lazy {
        OnTeamRemove()
    }

    private val systemNotificationObserver by lazy {
        OnCustomNotification()
    }

    private val recallObserver by lazy {
        OnRecallObserver()
    }

    private val authOnlineStatusObserver by lazy {
        OnOnlineStatusObserver()
    }

    private val syncStatusObserver by lazy { OnSyncStatusObserver() }

    private val recentObserver by lazy { OnRecentObserver() }

    fun initSdk(context: Context) {
        NIMClient.init(context, buildLoginInfo(), buildSdkOptions(context))
        // Observers and the attachment parser are set up only in the main process; any other
        // process gets the init call alone.
        if (NIMUtil.isMainProcess(context)) {
            registerObservers()
        }
    }

    private fun buildSdkOptions(context: Context): SDKOptions {
        val options = SDKOptions()
        // For example, a storage dir of /data/files becomes /data/files/im.
        options.sdkStorageRootPath = "${LogUtils.getStorageDir(context).absolutePath}/im"
        options.preloadAttach = true //消息附件附件缩略图预下载
        options.asyncInitSDK = true //异步进行 SDK 初始化
        options.useXLog = false
        // One third of the screen width in pixels: a 1080-pixel-wide screen gives 360.
        options.thumbnailSize = context.resources.displayMetrics.widthPixels / 3
        return options
    }

    private fun buildLoginInfo(): LoginInfo? {
        // Both credentials must be non-empty. AuthManager.login saves them after a successful
        // login, so until then init receives null.
        if (AccountStore.imAccount.isEmpty() || AccountStore.imToken.isEmpty()) {
            return null
        }
        return LoginInfo(
            AccountStore.imAccount,
            AccountStore.imToken,
            ImConfig.imKey
        )
    }

    private fun registerObservers() {
        // Each observer is passed first with false and then with true. In the NIM SDK this flag
        // unregisters and then registers the observer, so running this method again does not add
        // duplicate registrations.
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeReceiveMessage(incomingMessageObserver, false)
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeReceiveMessage(incomingMessageObserver, true)
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeCustomNotification(systemNotificationObserver, false)
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeCustomNotification(systemNotificationObserver, true)
        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamUpdate(teamUpdateObserver, false)
        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamUpdate(teamUpdateObserver, true)
        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamRemove(teamRemoveObserver, false)
        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamRemove(teamRemoveObserver, true)
        NIMClient.getService(AuthServiceObserver::class.java)
            .observeOnlineStatus(authOnlineStatusObserver, false)
        NIMClient.getService(AuthServiceObserver::class.java)
            .observeOnlineStatus(authOnlineStatusObserver, true)
        NIMClient.getService(AuthServiceObserver::class.java)
            .observeLoginSyncDataStatus(syncStatusObserver, false)
        NIMClient.getService(AuthServiceObserver::class.java)
            .observeLoginSyncDataStatus(syncStatusObserver, true)

        NIMClient.getService(MsgServiceObserve::class.java)
            .observeRecentContact(recentObserver, false)
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeRecentContact(recentObserver, true)
        NIMClient.getService(MsgServiceObserve::class.java).observeRevokeMessage(recallObserver, false)
        NIMClient.getService(MsgServiceObserve::class.java).observeRevokeMessage(recallObserver, true)

        // Registered on MsgService rather than an observer service; the SDK uses it to parse
        // custom message attachments.
        NIMClient.getService(MsgService::class.java).registerCustomAttachmentParser(CustomAttachParser())

    }
}
