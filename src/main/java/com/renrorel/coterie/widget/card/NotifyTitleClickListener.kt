/*
 * Click handler that opens NotifyFragment with the notification's producer type and title, the
 * same arguments NotifyHelperClickListener sends.
 */
package com.renrorel.coterie.widget.card

import android.os.Bundle
import android.view.View

import androidx.navigation.findNavController

import com.renrorel.coterie.R
import com.renrorel.coterie.ui.home.coterie.notices.AMNotification
import com.renrorel.coterie.ui.notify.NotifyFragmentArgs

/**
 * The listener holds the notification object given when the row was bound, and each click reads
 * its type and title at that moment.
 */
class NotifyTitleClickListener(val notification: AMNotification) : View.OnClickListener {

    override fun onClick(v: View) {
        val bd = Bundle()
        bd.putString("type", notification.producerType)
        bd.putString("title", notification.title)
        v.findNavController().navigate(R.id.NotifyFragment,
            NotifyFragmentArgs.fromBundle(bd).toBundle())
    }
}
