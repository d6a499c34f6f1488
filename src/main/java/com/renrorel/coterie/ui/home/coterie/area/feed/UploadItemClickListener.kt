/*
 * Handles the two controls of the upload-progress feed item. The delete control opens the shared
 * list dialog with update and drop options. It rewires the dialog's callbacks on each click and
 * hands a fresh UploadMenuItemClickListener the same ref that the bind callback fills. The tips
 * control refreshes or inserts the UploadProgress item and then starts ActivityLauncher.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.hasUploadProgress as findUploadProgressPosition
import com.renrorel.coterie.extension.addFirstItem as registerDetail
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.UploadProgress
import com.renrorel.coterie.ui.service.ActivityLauncher
import com.renrorel.coterie.widget.card.ActionTextHolder
import com.werb.library.link.RegisterItem
import com.werb.library.action.MoreClickListener
import kotlin.jvm.internal.Ref

class UploadItemClickListener(val activity: AreaFeedActivity): MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        when (view.id) {
            R.id.ivUploadDelete -> {
                val ref = Ref.ObjectRef<View?>()
                activity.listDialog.onBindView {
                    // ref holds the tapped delete view on every bind, so cancel can reset its
                    // selected state.
                    ref.element = view
                }
                // Menu order puts update at index 0 and drop at index 1, matching the positions
                // UploadMenuItemClickListener switches on.
                val list: MutableList<Any> = mutableListOf(
                    activity.string(R.string.update_topic),
                    activity.string(R.string.drop_and_delete_upload),
                    Line(1, activity.dp(3F)),
                    activity.string(R.string.cancel)
                )
                val menuListener = UploadMenuItemClickListener(activity, ref)


                activity.listDialog.listAdapter().apply {
                    a(RegisterItem(
                        R.layout.widget_menu_dialog_list_item, ActionTextHolder::class.java, menuListener
                    ))
                    c()
                    // Inserts the spacer before the second-to-last entry. With 4 items it goes at
                    // index 2, giving update, drop, Division, Line, cancel, so the two actions
                    // keep their indices.
                    list.add(
                        list.size - 2, Division(
                            0,
                            MyApp.instance.dp(10F)
                        )
                    )
                    b(list)
                }

                // Redraws the whole feed list, not a single row, once the dialog goes away.
                activity.listDialog.onDismiss {
                    activity.adapter.notifyDataSetChanged()
                }

                activity.listDialog.onCancel {
                    ref.element?.isSelected = false
                }

                activity.listDialog.show(activity.supportFragmentManager, "uploadOptionDialog")
            }
            R.id.tvUploadShowTips -> {
                val uploadPosition = activity.adapter.findUploadProgressPosition()
                // -1 is treated as no UploadProgress row. A found row is refreshed with payload 0;
                // otherwise a new one is added through registerDetail.
                if (uploadPosition != -1) {
                    activity.adapter.notifyItemChanged(uploadPosition, 0)
                } else {
                    activity.adapter.registerDetail(UploadProgress())
                }

                // ActivityLauncher starts in both branches.
                ActivityLauncher.start(activity, activity.coterieId)
            }
        }
    }
}
