/*
 * On every change of the observed Boolean, waits 150 ms and then smoothly scrolls the activity's
 * recycler view by a negative 50dp. The observed value is passed along but never used, so true,
 * false and null all scroll the same way.
 */
package com.renrorel.coterie.ui.im

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScrollObserver(private val activity: ImChatActivity) : Observer<Boolean> {

    override fun onChanged(t: Boolean?) {
        scrollToBottom(t)
    }

    // After a short delay, scrolls the message list back by 50dp.
    fun scrollToBottom(visible: Boolean?) {
        // Runs in the activity's lifecycle scope, so the coroutine, and with it the pending delay
        // and scroll, is cancelled when the activity is destroyed.
        activity.lifecycleScope.launch {
            delay(150)
            activity.findViewById<RecyclerView>(ViewIds.recycler_view)
                .smoothScrollBy(0, -dpToPx(activity, 50f))
        }
    }
}
