// Stand-in for the NetEase NIM SDK (not served): a small in-process IM. Login takes any account
// with a token; messages sent are stored per session, delivered to the registered observers and
// returned by the history queries; the recent contacts follow the last message of each session.
package com.netease.nimlib.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.AuthServiceObserver
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.TeamServiceObserver

object NIMClient {

    internal var context: Context? = null
    internal var options: SDKOptions? = null
    internal var status = StatusCode.UNLOGIN
    internal var account: String? = null

    private val services: Map<Class<*>, Any> = mapOf(
        AuthService::class.java to AuthService(),
        AuthServiceObserver::class.java to AuthServiceObserver(),
        MsgService::class.java to MsgService(),
        MsgServiceObserve::class.java to MsgServiceObserve(),
        TeamService::class.java to TeamService(),
        TeamServiceObserver::class.java to TeamServiceObserver()
    )

    /** Starts the client; with a stored login it logs in right after, for the observers registered
     * after init to hear of it. */
    @JvmStatic
    fun init(context: Context, loginInfo: LoginInfo?, options: SDKOptions?) {
        this.context = context.applicationContext ?: context
        this.options = options
        if (loginInfo.valid()) mainHandler.post { login(loginInfo!!) }
    }

    @JvmStatic
    fun <T> getService(clazz: Class<T>): T = clazz.cast(services[clazz])!!

    @JvmStatic
    fun getStatus(): StatusCode = status

    internal fun login(info: LoginInfo) {
        account = info.account
        changeStatus(StatusCode.LOGINED)
        getService(AuthServiceObserver::class.java).syncObservers.emit(LoginSyncStatus.SYNC_COMPLETED)
    }

    internal fun changeStatus(code: StatusCode) {
        status = code
        getService(AuthServiceObserver::class.java).statusObservers.emit(code)
    }
}

/** The in-process store: messages per session and the recent contact of each session. */
internal object NimStore {
    val messages = LinkedHashMap<String, MutableList<IMMessage>>()
    val recents = LinkedHashMap<String, RecentContact>()

    fun session(id: String) = messages.getOrPut(id) { mutableListOf() }

    fun find(message: IMMessage?): IMMessage? =
        message?.let { m -> messages[m.sessionId]?.firstOrNull { it.uuid == m.uuid } }
}

/** The observers of one event; events reach them on the main thread. */
internal class Observers<T> {
    private val list = mutableListOf<Observer<T>>()

    fun set(observer: Observer<T>, register: Boolean) {
        synchronized(list) {
            list.remove(observer)
            if (register) list.add(observer)
        }
    }

    fun emit(event: T) {
        val targets = synchronized(list) { list.toList() }
        if (targets.isNotEmpty()) onMain { targets.forEach { it.onEvent(event) } }
    }
}

internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

internal fun onMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
}
