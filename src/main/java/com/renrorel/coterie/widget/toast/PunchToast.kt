/*
 * Shows a centred toast with a score message and a Lottie animation, reusing one Toast that is
 * created on the main thread. showScore inflates the layout on the caller's thread, then on the
 * main looper swaps in the view, sets the window animation through reflection, shows the toast,
 * starts the animation 100 ms later and cancels after one second.
 */
package com.renrorel.coterie.widget.toast

import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds

object PunchToast {

    /**
     * Assigned by the init post; every read happens inside a later main-looper post, which runs
     * after it.
     */
    private lateinit var tn: ToastHolder

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        mainHandler.post {
            tn = ToastHolder()
        }
    }

    fun showScore(src: Spanned) {
        val toastRoot = LayoutInflater.from(MyApp.instance).inflate(
            R.layout.widget_toast_view_punch_integral,
            null
        )
        val punchScoreNotice = toastRoot.findViewById<View>(R.id.punch_score_notice) as AppCompatTextView
        punchScoreNotice.text = src

        mainHandler.post {
            tn.toast.setGravity(Gravity.CENTER, 0, 0)
            tn.toast.view = toastRoot
            // 通过反射替换Toast窗口的动画
            try {
                // Reads the Toast's internal mTN and then its mParams; any failure is caught and
                // the toast shows with its default animation.
                val mTNField = tn.toast.javaClass.getDeclaredField("mTN")
                mTNField.isAccessible = true
                val mTN = mTNField.get(tn.toast)

                val paramsField = mTN.javaClass.getDeclaredField("mParams")
                paramsField.isAccessible = true
                val mParams = paramsField.get(mTN)
                val layoutParams = mParams as WindowManager.LayoutParams
                layoutParams.windowAnimations = R.style.PunchToastAnimation
            } catch (e: Exception) {

                e.printStackTrace()
            }
            tn.toast.show()

            mainHandler.postDelayed({
                toastRoot.findViewById<LottieAnimationView>(ViewIds.id.punch_integral_view).playAnimation()
            }, 100)
            mainHandler.postDelayed({
                // The identity check stops an older timer from cancelling a toast that a newer
                // showScore call has replaced.
                if (tn.toast.view === toastRoot) tn.toast.cancel()
            }, 1000)
        }
    }

    class ToastHolder {
        /**
         * Created with empty text because showScore replaces the view, and its one-second timer
         * ends it before LENGTH_LONG would.
         */
        val toast = Toast.makeText(MyApp.instance, "", Toast.LENGTH_LONG)
    }
}
