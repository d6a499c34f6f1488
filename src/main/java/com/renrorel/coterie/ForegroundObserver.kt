/*
 * Tracks whether the app is in the foreground from activity lifecycle callbacks and reacts when it
 * switches. A resume sets the flag at once and records the top activity. A pause clears the flag
 * only after 500 ms pass with no resume, so moving between the app's own activities does not count
 * as leaving. The flag is a delegated property whose change hook toggles the floating window and,
 * on return to the foreground, re-subscribes every request queued with addPendingRequest. register
 * must be called with the Application before any of this runs.
 */
package com.renrorel.coterie

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.api.response.ShareTopicNoteReponse
import com.renrorel.coterie.common.permission.FloatWindowManager
import com.renrorel.coterie.extension.showExpAndLevelDialog
import com.renrorel.coterie.network.handleErrors
import com.renrorel.coterie.network.schedulers
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.NewToast
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.Observable as r
import retrofit2.Response as q
import java.lang.ref.SoftReference
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ForegroundObserver private constructor() : Application.ActivityLifecycleCallbacks {


    /**
     * Uses the main looper, so the delayed hide check runs on the UI thread alongside the
     * lifecycle callbacks.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private val delayMillis = 500L // 延迟delayMillis 毫秒
    /**
     * Holds the last scheduled hide check so that a later pause or resume can cancel it.
     */
    private var pendingHide: Runnable? = null
    /**
     * Every assignment goes through ForegroundProperty.afterChange, which acts only when the value
     * actually flips.
     */
    private var foreground: Boolean by ForegroundProperty(false)
    private var paused: Boolean = true

    companion object {
        /**
         * The constructor is private, so register always installs this single instance.
         */
        private val instance: ForegroundObserver = ForegroundObserver()

        // 回到前台时重新执行的请求
        private val pendingRequests: MutableMap<String, r<q<ShareTopicNoteReponse>>> =
            mutableMapOf()

        fun addPendingRequest(identifier: String, observable: r<q<ShareTopicNoteReponse>>) {
            // A second request with the same identifier replaces the first, so at most one is kept
            // per identifier.
            pendingRequests[identifier] = observable
        }

        fun register(app: Application) {
            app.registerActivityLifecycleCallbacks(instance)
        }
    }



    override fun onActivityPaused(activity: Activity) {
        LogUtils.log("Foreground", "onActivityPaused $activity")
        paused = true
        // Cancelling the earlier check first keeps at most one hide pending.
        pendingHide?.let { handler.removeCallbacks(it) }
        handler.postDelayed(
            object : Runnable {
                override fun run() {
                    // Example: activity A pauses and B resumes 50 ms later. The resume removes
                    // this runnable, and even if it ran, paused would be false. As a result,
                    // foreground stays true, and it only becomes false when no resume arrives
                    // within 500 ms.
                    if (foreground && paused) {
                        foreground = false
                    }
                }
            }.also { pendingHide = it },
            delayMillis
        )
    }

    override fun onActivityResumed(activity: Activity) {
        LogUtils.log("Foreground", "onActivityResumed $activity")

        activity.let {
            // The soft reference is read later by PendingSuccessConsumer to pick the activity that
            // shows the dialog.
            MyApp.instance.topActivity = SoftReference(it)
        }

        paused = false
        // Setting true while already true triggers nothing in afterChange.
        foreground = true
        pendingHide?.let { handler.removeCallbacks(it) }
    }


    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityDestroyed(activity: Activity) {

    }

    class ForegroundProperty<T>(initialValue: T) : ObservableProperty<T>(initialValue) {


        override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
            LogUtils.log("foreground oldValue = $oldValue newValue = $newValue")

            // The casts assume T is Boolean, as it is for the foreground property. On foreground
            // to background, show() is called only if the window reports showing.
            if (oldValue as Boolean && !(newValue as Boolean)) {
                LogUtils.log("APP 由 前台 变为 后台 ")
                if (FloatWindowManager.getInstance().isWindowShowing) {
                    FloatWindowManager.getInstance().show()
                }
            }

            if (!(oldValue as Boolean) && newValue as Boolean) {
                LogUtils.log("APP 由 后台 变为 前台 ")

                if (FloatWindowManager.getInstance().isWindowShowing) {
                    FloatWindowManager.getInstance().hide()
                }

                // Each queued request is re-run with the shared schedulers and error handling. It
                // leaves the map only on completion or error, so a stream that does neither is
                // re-run on every later return.
                pendingRequests.keys.forEach { identifier ->
                    pendingRequests[identifier]
                        ?.compose(schedulers())
                        ?.compose(handleErrors(identifier))
                        ?.doOnComplete(
                            RemovePendingAction(identifier)
                        )
                        ?.subscribe(
                            PendingSuccessConsumer(identifier),
                            PendingErrorConsumer(identifier)
                        )

                }
            }

        }


        class PendingSuccessConsumer(val identifier: String) : Consumer<Any> {
            override fun accept(def: Any) {
                // This relies on the emitted value being a ShareTopicNoteReponse. A response
                // without a toast does nothing.
                handleResponse(def as ShareTopicNoteReponse)
            }

            private fun handleResponse(reponse: ShareTopicNoteReponse) {
                val toast = reponse.toast
                if (toast != null) {
                    // The dialog waits for NewToast's display plus animation time, then uses
                    // whatever activity is on top. Nothing shows if the reference is cleared or
                    // that activity is not an AppCompatActivity.
                    Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                        override fun run() {
                            val db = MyApp.instance.topActivity.get()
                            db?.let {
                                if (it is AppCompatActivity) {
                                    it.showExpAndLevelDialog(identifier = identifier, toast = toast)
                                }
                            }

                        }
                    }, NewToast.displayDuration + NewToast.animationDuration)

                }
            }
        }

        class PendingErrorConsumer(
            val identifier: String,

            ) : Consumer<Throwable> {
            override fun accept(error: Throwable) {
                handleError(error)
            }


            private fun handleError(e: Throwable) {
                // A failed request is dropped rather than retried on the next return to the
                // foreground.
                pendingRequests.remove(identifier)

            }

        }


        class RemovePendingAction(
            val identifier: String,
        ) : Action {
            override fun run() {
                pendingRequests.remove(identifier)
            }

        }


    }

}
