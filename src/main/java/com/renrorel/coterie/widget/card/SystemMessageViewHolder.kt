/*
 * Shows a NotifyTime's time string in a fixed gray color and makes its container visible. It can
 * also swap in the im_system_message background.
 */
package com.renrorel.coterie.widget.card

import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.drawableOf
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.NotifyTime
import com.werb.library.c_2

class SystemMessageViewHolder(containerView: View) : c_2<NotifyTime>(containerView) {

    /**
     * Injected by the library's Inject annotation under "grayBackground". When false, the
     * container keeps the background from its layout.
     */
    @field:com.werb.library.inject.Inject("grayBackground")
    private var grayBackground: Boolean = false

    override fun a(data: NotifyTime, payloads: List<Any>) {
        a(ViewIds.system_message).let {
            (it as AppCompatTextView).text = data.time
            (it as AppCompatTextView).setTextColor(colorOf(a().context, R.color.color_B0B0B0))
        }

        // There is no else branch, so when the flag is false the background is left as it already
        // is.
        if (grayBackground) {
            (a(ViewIds.system_message_container) as RelativeLayout).background =
                    drawableOf(MyApp.instance, R.drawable.im_system_message)
        }

        (a(ViewIds.system_message_container) as RelativeLayout).visibility = View.VISIBLE
    }

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * A cached null causes a fresh findViewById on the next call for that id.
     */
    override fun a(id: Int): View? {
        if(viewCache == null) viewCache = HashMap()
        val view =  viewCache!![id]
        return if (view == null) {
            val view2 = a()?.findViewById<View>(id)
            viewCache!![id] = view2
            view2
        } else view
    }

}
