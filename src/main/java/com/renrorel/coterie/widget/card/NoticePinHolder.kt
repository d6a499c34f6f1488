/*
 * Binds a pinned notice by handing it, with three injected values, to the row's
 * NoticeLinearLayout.
 */
package com.renrorel.coterie.widget.card

import android.view.View

import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.model.Notices
import com.renrorel.coterie.widget.NoticeLinearLayout
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_view_notice_pin)
class NoticePinHolder(containerView: View) : c_2<Notices>(containerView) {

    /**
     * Starts as an empty string and takes the value injected under the "identifier" key.
     */
    @com.werb.library.inject.Inject("identifier")
    private var noticeIdentifier: String = ""

    @com.werb.library.inject.Inject("partitionID")
    private var partitionId: String = ""

    @com.werb.library.inject.Inject("clickAble")
    private var clickable: Boolean = true

    /**
     * partitionId is passed as the title and clickable as canOperate, so the notice title shown
     * comes from the partition value.
     */
    override fun a(data: Notices, payloads: List<Any>) {
        a().findViewById<NoticeLinearLayout>(ViewIds.noticeLL)
                .bind(
                        data = data,
                        identifier = noticeIdentifier,
                        title = partitionId,
                        canOperate = clickable)
    }

}
