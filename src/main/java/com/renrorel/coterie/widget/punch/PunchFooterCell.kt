package com.renrorel.coterie.widget.punch

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renrorel.coterie.model.PunchShareFooterModel
import com.renrorel.coterie.R
import com.werb.library.c_2

/** The foot of a shared check-in note picture: the space's name and the QR code that opens it. */
class PunchFooterCell(containerView: View) : c_2<PunchShareFooterModel>(containerView) {

    override fun a(data: PunchShareFooterModel, payloads: List<Any>) {
        a().findViewById<TextView>(R.id.punchShareSpace).text = data.title ?: data.coterie?.name
        a().findViewById<ImageView>(R.id.punchShareQr).setImageBitmap(data.bitmap)
    }
}
