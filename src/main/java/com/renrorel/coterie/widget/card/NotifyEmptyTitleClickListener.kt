/*
 * Click handler that opens NotifyFragment for the notification's producer type with an empty
 * title.
 */
package com.renrorel.coterie.widget.card

import android.os.Bundle
import android.view.View

import androidx.navigation.findNavController

import com.renrorel.coterie.R
import com.renrorel.coterie.ui.home.coterie.notices.AMNotification
import com.renrorel.coterie.ui.notify.NotifyFragmentArgs

class NotifyEmptyTitleClickListener(
        val notification: AMNotification
) : View.OnClickListener {

    override fun onClick(v: View) {
        val bd = Bundle()
        bd.putString("type", notification.producerType)
        bd.putString("title", "")
        // Passing the bundle through NotifyFragmentArgs builds the destination's arguments from
        // the "type" and "title" keys set above.
        v.findNavController().navigate(R.id.NotifyFragment,
                NotifyFragmentArgs.fromBundle(bd).toBundle())
    }
}
