/*
 * Turns the server's reply to an access-live request into an outcome for the user: a toast when
 * the recording file is not ready or the live has a blocking status, and otherwise a move into a
 * live screen. The RxJava accept entry point forwards to handleResponse, which checks its
 * conditions in a fixed order, so the first match wins. Guests must first grant camera and
 * microphone permission, while every other role goes straight to playback. Both paths post an
 * accessLive event on EventBus before starting the next activity.
 */
package com.renrorel.coterie.ui.home.coterie.live.viewModel

import android.Manifest
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.renrorel.coterie.R
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.ui.home.coterie.live.LiveActivity
import com.renrorel.coterie.ui.home.coterie.live.PlayLiveActivity
import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent
import com.renrorel.coterie.utils.ToastUtils
import com.werb.azure.Azure
import io.reactivex.functions.Consumer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Holds the activity used for toasts, permissions and coroutines, plus the identifier and liveId,
 * which are passed unchanged to the next screen.
 */
internal class LiveAccessCallback(
    private val activity: AppCompatActivity,
    private val identifier: String,
    private val liveId: String
) : Consumer<AccessLiveResponse> {

    private fun handleResponse(result: AccessLiveResponse) {
        when {
            // This check runs first, so with fileStatus 2 and a null or empty transcode url the
            // not-ready toast shows even when status is also 3 or 5.
            result.fileStatus == 2 && result.transcodeFile?.url.isNullOrEmpty() -> {
                ToastUtils.show(stringOf(activity, R.string.live_file_not_ready))
            }
            result.status == 3 -> {
                ToastUtils.show(stringOf(activity, R.string.live_over))
            }
            result.status == 5 -> {
                ToastUtils.show(stringOf(activity, R.string.live_already_close))
            }
            else -> when (result.role) {
                "guest" -> {
                    // If either permission is refused, the subscriber gets false and nothing more
                    // happens: no toast and no navigation.
                    Azure(activity)
                        .permissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                        .subscribe { granted ->
                            if (granted) {
                                activity.lifecycleScope.launch {
                                    // While the floating window is showing, the 300 ms pause after
                                    // the event gives its listeners time to react before the new
                                    // activity opens; otherwise the activity starts at once.
                                    if (FloatWindowManager.getInstance().isWindowShowing) {
                                        EventBus.getDefault().post(LiveEvent("accessLive"))
                                        delay(300L)
                                    }else{
                                        EventBus.getDefault().post(LiveEvent("accessLive"))
                                    }
                                    LiveActivity.startLive(activity, identifier, liveId, result)
                                }
                            }
                        }
                        .request()
                }
                else -> {
                    // Any role other than guest, including null, skips the permission request.
                    activity.lifecycleScope.launch {
                      if (FloatWindowManager.getInstance().isWindowShowing) {
                          EventBus.getDefault().post(LiveEvent("accessLive"))
                          delay(300L)
                      }else{
                          EventBus.getDefault().post(LiveEvent("accessLive"))
                      }
                        PlayLiveActivity.start3(
                            activity,
                            identifier,
                            liveId,
                            result
                        )
                    }
                }
            }
        }
    }

    override fun accept(t: AccessLiveResponse) {
        handleResponse(t)
    }
}
