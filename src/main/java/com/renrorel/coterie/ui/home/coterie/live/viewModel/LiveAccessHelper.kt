/*
 * Starts the network calls around a live session from an activity: reading sign-in info, signing
 * up, resolving where a live card leads, and requesting access. Each call builds a fresh
 * LiveRepository, subscribes, and hands the resulting disposable to RequestHelper.bind together
 * with the activity. Success paths call a lambda, show a toast or open a screen, and every failure
 * goes to a matching ignorer object, so callers get no signal on error. liveCardRedirectTo can
 * chain into accessLive, whose reply LiveAccessCallback handles. The LiveAccessHelper object
 * repeats these extensions for callers that pass the activity as a parameter.
 */
package com.renrorel.coterie.ui.home.coterie.live.viewModel

import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.browser.CreateLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.ReplayLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveBody
import com.renrorel.coterie.ui.home.coterie.live.data.LiveRepository
import com.renrorel.coterie.ui.home.coterie.live.data.LiveSignInfo
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.functions.Action

/**
 * Calls success once for each emitted LiveSignInfo; on error, success is never called.
 */
fun AppCompatActivity.getLiveSignInfo(liveId: String, success: (LiveSignInfo) -> Unit) {
    LiveRepository()
        .getSignInfo(liveId)
        .subscribe(
            {
                success(it)
            },
            SignInErrorIgnorer
        ).let {
            RequestHelper.bind(it, this@getLiveSignInfo)
        }
}

fun AppCompatActivity.sighUpLive(
    liveId: String,
    memberId: String,
    userId: String,
    identifier: String,
    type: Int,
    success: () -> Unit
) {
    // The Void items are dropped, and only completion shows the toast and calls success, so a
    // failed sign-up leaves success uncalled.
    LiveRepository()
        .signUpLive(liveId, memberId, userId, identifier, type)
        .subscribe(
            SignUpVoidIgnorer,
            SignUpErrorIgnorer,
            Action {
                ToastUtils.show(stringOf(R.string.live_sign_up_success))
                success()
            }
        )
        .let {
            RequestHelper.bind(it, this@sighUpLive)
        }
}

fun AppCompatActivity.liveCardRedirectTo(identifier: String, memberId: String, liveId: String) {
    LiveRepository().liveCardRedirect(AccessLiveBody(memberId, liveId))
        .subscribe({
            // Types other than 1, 2 and 3 do nothing.
            when (it.type) {
                // create the live room
                1 -> {
                    // Creating requires a current member record for this coterie; without one,
                    // handleNotMember runs instead of opening the screen.
                    val me = CoterieStore.getCoterie(identifier)?.me
                    if (me != null) {
                        CreateLiveActivity.start(
                            this@liveCardRedirectTo,
                            identifier,
                            liveId
                        )
                    } else {
                        LogUtils.handleNotMember(this@liveCardRedirectTo, identifier)
                    }
                }
                // enter the running live room
                2 -> {
                    // Starts a second request, whose reply LiveAccessCallback may still turn into
                    // a toast rather than a live screen.
                    accessLive(identifier, memberId, liveId)
                }
                // watch the replay
                3 -> {
                    ReplayLiveActivity.Companion.start4(this@liveCardRedirectTo, identifier, liveId)
                }
                else -> {
                }
            }
        }, RedirectErrorIgnorer)
        .let {
            RequestHelper.bind(it, this@liveCardRedirectTo)
        }
}

fun AppCompatActivity.accessLive(identifier: String, memberId: String, liveId: String) {
    LiveRepository().accessLive(AccessLiveBody(memberId, liveId))
        .subscribe(
            LiveAccessCallback(this@accessLive, identifier, liveId),
            AccessErrorIgnorer
        ).let {
            RequestHelper.bind(it, this@accessLive)
        }
}

/** The same calls for callers that hand the activity in. */
object LiveAccessHelper {
    /**
     * Null string arguments become empty strings before they reach the extension functions, while
     * identifier and type pass through unchanged.
     */
    fun getLiveSignInfo(activity: AppCompatActivity, liveId: String?, success: (LiveSignInfo) -> Unit) =
        activity.getLiveSignInfo(liveId.orEmpty(), success)

    fun joinLive(activity: AppCompatActivity, liveId: String?, memberId: String?, userId: String?, identifier: String,
                 type: Int, success: () -> Unit) =
        activity.sighUpLive(liveId.orEmpty(), memberId.orEmpty(), userId.orEmpty(), identifier, type, success)

    fun liveCardRedirectTo(activity: AppCompatActivity, identifier: String, memberId: String?, liveId: String?) =
        activity.liveCardRedirectTo(identifier, memberId.orEmpty(), liveId.orEmpty())

    /**
     * Takes non-null values, so no conversion happens here.
     */
    fun accessLive(activity: AppCompatActivity, identifier: String, memberId: String, liveId: String) =
        activity.accessLive(identifier, memberId, liveId)
}
