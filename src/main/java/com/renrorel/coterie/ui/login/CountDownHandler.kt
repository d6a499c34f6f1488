/*
 * Each handled message shows a number of seconds and sends itself again one second later with one
 * second less. A run started at N shows N down to 1, then resets the button. Colours, backgrounds
 * and texts for both states come from the constructor; a null background leaves the current one in
 * place. The handler runs on the main looper, so it changes the view on the UI thread.
 */
package com.renrorel.coterie.ui.login

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.TextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.utils.RequestCodes

/**
 * Counts the "get code" button down: a COUNT_DOWN message with arg1 = seconds locks the button and
 * shows the seconds left, one tick a second; at 0 the button is free again.
 */
class CountDownHandler(
    private val view: TextView,
    private val countingTextColor: Int = MyApp.instance.resources.getColor(R.color.colorAssistText),
    private val normalTextColor: Int = view.currentTextColor,
    private val countingBackground: Drawable? = null,
    private val normalBackground: Drawable? = null,
    private val countingText: Int = R.string.re_get_verify_code_with_count,
    private val normalText: Int = R.string.get_verify_code
) : Handler(Looper.getMainLooper()) {

    override fun handleMessage(msg: Message) {
        // Messages with any other what value are ignored.
        if (msg.what != RequestCodes.COUNT_DOWN) return
        val seconds = msg.arg1
        // With arg1 = 3, the button shows 3, then 2, then 1 at one-second steps, and the message
        // with 0 enables the button again.
        if (seconds > 0) {
            view.isEnabled = false
            view.setTextColor(countingTextColor)
            countingBackground?.let { view.background = it }
            view.text = view.context.getString(countingText, seconds.toString())
            sendMessageDelayed(Message.obtain(this, RequestCodes.COUNT_DOWN, seconds - 1, 0), 1000)
        } else {
            view.isEnabled = true
            view.setTextColor(normalTextColor)
            normalBackground?.let { view.background = it }
            view.setText(normalText)
        }
    }
}
