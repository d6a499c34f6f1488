package com.renrorel.coterie.api.repository

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.model.po.UpdateNoticeResponse
import com.renrorel.coterie.model.vo.UpdateNotice
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.UpdateNoticeRequest
import com.renrorel.coterie.utils.LogUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import retrofit2.Response

/**
 * Asks the server for a newer app version or a notice. The update goes to [updateNotice], the
 * notice to [pendingNotice]; [monetState] is true when a newer version is out (the me tab's dot).
 */
class CheckNewVersionRepository {

    val updateNotice = MutableLiveData<UpdateNotice>()
    val pendingNotice = MutableLiveData<UpdateNotice>()
    val monetState = MutableLiveData<Boolean>()

    /** The check of debug builds: the latest release and notice, whatever this build's version. */
    val checkVersionRequest: Disposable
        get() = load(UpdateNoticeRequest.getUpdateNotice())

    /** [fromUser]: the user asked, so the server also answers with versions it does not push. */
    fun requestNewVersion(fromUser: Boolean): Disposable =
        load(UpdateNoticeRequest.fetchUpdateNotice(fromUser, LogUtils.getVersionCode(MyApp.instance).toString()))

    private fun load(request: Observable<Response<UpdateNoticeResponse>>): Disposable =
        RequestHelper.prepare(request)
            .compose(RequestHelper.transformer())
            .subscribe({
                updateNotice.value = it.update
                pendingNotice.value = it.notice
                monetState.value = it.update?.hasNewVersion() == true
            }, { LogUtils.log("CheckNewVersion", "check failed: $it") })
}
