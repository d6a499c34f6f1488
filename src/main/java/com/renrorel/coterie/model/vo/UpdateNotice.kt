/*
 * Models an update or notice dialog sent by the server, and decides how often it may be shown
 * using a seen id and a display count kept in AccountStore. isNotice picks which stored pair is
 * read and written, so notices and updates never share a counter. isShow only reads that pair.
 * updateCount is the one place that advances it, so isShow keeps returning true for a dialog until
 * updateCount is called.
 */
package com.renrorel.coterie.model.vo

import android.webkit.URLUtil

import androidx.annotation.Keep

import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.utils.LogUtils

import java.io.Serializable

@Keep
class UpdateNotice : Serializable {

    var button: String? = null

    /**
     * A value of 1 marks the dialog as forced (see isForce), which makes isShow true whatever the
     * stored count is.
     */
    var close: Int = 0

    var image: String? = null

    var texts: List<String>? = null

    var title: String? = null

    var type: Int = 0

    var url: String? = null

    var id: String? = null

    /**
     * Display limit compared with the stored count. The default -1 makes updateCount do nothing.
     * With 0, a new id stores a count of 0, which isShow treats as show every time.
     */
    var count: Int = -1

    var manual: Boolean = false

    var isNotice: Boolean = false

    fun isNotEmpty() = !id.isNullOrEmpty()

    /**
     * Needs type 1 and a url whose scheme is http or https, as URLUtil.isNetworkUrl checks.
     */
    fun hasNewVersion() = !id.isNullOrEmpty() && type == 1 && URLUtil.isNetworkUrl(url)

    fun isShow(): Boolean {
        LogUtils.log("UpdateNotice", "isShow $this ")
        var show = false
        if (!id.isNullOrEmpty()) {
            if (isNotice) {
                LogUtils.log("UpdateNotice", "isShow id ${AccountStore.checkNoticeId} count ${AccountStore.checkNoticeCount}")
                if (AccountStore.checkNoticeId != id || isForce()) {
                    show = true
                } else {
                    // Same id and not forced: the dialog is shown while the stored count is 0 or
                    // at most count. For example, with count 2, stored counts of 1, 2 and 3 give
                    // show, show, hide.
                    if (AccountStore.checkNoticeId != id || (AccountStore.checkNoticeCount == 0 || AccountStore.checkNoticeCount <= count)) {
                        show = true
                    }
                }
            } else {
                LogUtils.log("UpdateNotice", "isShow id ${AccountStore.checkUpdateId} count ${AccountStore.checkUpdateCount}")
                if (AccountStore.checkUpdateId != id || isForce()) {
                    show = true
                } else {
                    if (AccountStore.checkUpdateId != id || (AccountStore.checkUpdateCount == 0 || AccountStore.checkUpdateCount <= count)) {
                        show = true
                    }
                }
            }
        }
        LogUtils.log("UpdateNotice", "isShow dialog show is $show ")
        return show
    }


    fun updateCount() {
        LogUtils.log("UpdateNotice", "updateCount $this ")
        // Trace with count 2 and a new id: the id is stored with count 1, and later calls raise it
        // to 2 and then 3. At 3, isShow stops showing the dialog, so it is shown three times in
        // all.
        if (count < 0) return
        id?.let {
            if (isNotice) {
                LogUtils.log("UpdateNotice", "updateCount before update id ${AccountStore.checkNoticeId} count ${AccountStore.checkNoticeCount}")
                if (AccountStore.checkNoticeId == it) {
                    if (count != 0) {
                        // A stored -1 restarts at 1 instead of being incremented to 0, since a
                        // stored 0 would make isShow show the dialog without limit.
                        if (AccountStore.checkNoticeCount == -1) {
                            AccountStore.checkNoticeCount = 1
                        } else {
                            AccountStore.checkNoticeCount += 1
                        }
                    } else {
                        AccountStore.checkNoticeCount = 0
                    }
                } else {
                    AccountStore.checkNoticeId = it
                    // Forced or count-0 dialogs store 0, which keeps isShow true on later checks.
                    if (count != 0 && !isForce()) {
                        AccountStore.checkNoticeCount = 1
                    } else {
                        AccountStore.checkNoticeCount = 0
                    }
                }
                LogUtils.log("UpdateNotice", "updateCount after update id ${AccountStore.checkNoticeId} count ${AccountStore.checkNoticeCount}")
            } else {
                LogUtils.log("UpdateNotice", "updateCount before update id ${AccountStore.checkUpdateId} count ${AccountStore.checkUpdateCount}")
                // Unlike the notice branch, a matching id always increments here, even when count
                // is 0.
                if (AccountStore.checkUpdateId == it) {
                    if (AccountStore.checkUpdateCount == -1) {
                        AccountStore.checkUpdateCount = 1
                    } else {
                        AccountStore.checkUpdateCount += 1
                    }
                } else {
                    AccountStore.checkUpdateId = it
                    if (count != 0 && !isForce()) {
                        AccountStore.checkUpdateCount = 1
                    } else {
                        AccountStore.checkUpdateCount = 0
                    }
                }
                LogUtils.log("UpdateNotice", "updateCount after update id ${AccountStore.checkUpdateId} count ${AccountStore.checkUpdateCount}")
            }
        }
    }

    fun isForce() = close == 1

    override fun toString(): String {
        return "UpdateNotice(button=$button, close=$close, image=$image, texts=$texts, title=$title, type=$type, url=$url, id=$id, count=$count, isNotice=$isNotice)"
    }
}
