/*
 * Keeps an in-memory playback speed per URL and offers a list dialog for picking one of six fixed
 * speeds. getSpeed falls back to 1.0 for a URL never set, and clearSpeeds forgets all of them.
 * showSpeedChooser adds one row per entry of speeds, in the same order, and then a cancel row.
 * Because of that order, a clicked position indexes speeds directly.
 */
package com.renrorel.coterie.widget

import android.view.View
import androidx.fragment.app.FragmentManager
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getColorRes
import com.renrorel.coterie.extension.stringOf as getStringRes
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.dialog.ListDialog
import com.werb.library.action.MoreClickListener

object PlaybackSpeedManager {
    private val speeds = listOf(0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 2.0F)
    private val speedByUrl = HashMap<String, Float>()

    fun getSpeed(url: String): Float {
        var speed = 1.0F
        if (speedByUrl.containsKey(url)) {
            speed = speedByUrl[url] ?: 1.0F
        }
        return speed
    }

    fun setSpeed(url: String, speed: Float) {
        speedByUrl[url] = speed
    }

    fun clearSpeeds() {
        speedByUrl.clear()
    }

    fun showSpeedChooser(fragmentManager: FragmentManager,
                         voiceSpeedChooseListener: SpeedChooseListener,
                         currentSpeed: Float) {
        val dialog = ListDialog.newInstance()

        val clickListener = object : MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                dialog.dismiss()
                // The cancel row sits at position speeds.size, so tapping it only closes the
                // dialog and never notifies the listener.
                if (position < speeds.size) {
                    val speed = speeds[position]
                    voiceSpeedChooseListener.onSpeedSelected(speed)
                }
            }
        }

        dialog.adapter.a(com.werb.library.link.RegisterItem(R.layout.layout_menu_feed,
            MenuViewHolder::class.java, clickListener))

        val linkAdapter = dialog.adapter

        speeds.forEach {
            // Float.toString supplies the number, so 0.5F shows as "0.5" inside the suffix string.
            val speedDisplay = String.format(getStringRes(R.string.audio_speed_suffix), it.toString())
            // This uses exact float equality, so only a currentSpeed equal to a listed value, such
            // as 1.25F, is drawn in the accent color.
            if (it == currentSpeed) {
                linkAdapter.b(MenuItem2(speedDisplay, getColorRes(R.color.colorAccent)))
            } else {
                linkAdapter.b(MenuItem2(speedDisplay))
            }
        }

        dialog.adapter =linkAdapter
        linkAdapter.b(MenuItem2(getStringRes(R.string.cancel)))
        dialog.show(fragmentManager, ListDialog::class.java.simpleName)
    }
}
