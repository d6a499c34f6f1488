/*
 * Handles clicks on the feed's upload item. The delete button fills and shows a list dialog with
 * update, drop-and-delete, divider, line and cancel entries, whose clicks go to
 * UploadMenuItemListener. A reference cell is shared between that listener and the cancel
 * callback; it is set to the clicked delete button once the dialog reports a long click. The
 * show-tips text refreshes an existing upload progress item or inserts a new one, then starts an
 * activity for the coterie.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.addFirstItem
import com.renrorel.coterie.extension.dpToPx as dpToPixels
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.hasUploadProgress
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.model.Division
import com.renrorel.coterie.model.Line
import com.renrorel.coterie.model.UploadProgress
import com.renrorel.coterie.ui.service.ActivityLauncher
import com.renrorel.coterie.widget.card.ActionTextHolder
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem
import kotlin.jvm.internal.Ref

class UploadItemClickListener(val fragment: CoterieFragment) : MoreClickListener() {

  override fun onItemClick(view: View, position: Int) {
    when (view.id) {
      R.id.ivUploadDelete -> {
        // Ref.ObjectRef is a mutable box, so the lambda and both callbacks see one value. It
        // starts null, so UploadMenuItemListener's tag write does nothing unless a long click
        // happened first.
        val itemToDelete = Ref.ObjectRef<View?>()
        itemToDelete.element = null
        fragment.listDialog().setOnItemLongClick { itemToDelete.element = view }
        val menu = mutableListOf<Any>(
            stringOf(R.string.update_topic),
            stringOf(R.string.drop_and_delete_upload),
            Line(1, dpToPx(3f)),
            stringOf(R.string.cancel))
        // The menu listener receives this handler, through which it reaches the fragment.
        val menuListener = UploadMenuItemListener(this, itemToDelete)
        fragment.listDialog().adapter.apply {
          a(RegisterItem(
              R.layout.widget_menu_dialog_list_item,
              ActionTextHolder::class.java,
              menuListener))
          c()
          // Inserting two before the end puts the divider between the drop option and the line. A
          // 4-entry menu gets it at index 2, giving update, drop, divider, line, cancel.
          menu.add(menu.size - 2, Division(0, dpToPixels(MyApp.instance, 10f)))
          b(menu)
        }
        // Dismiss and cancel get separate callbacks, and only cancel also receives the shared
        // reference.
        fragment.listDialog().setOnDismiss(OptionDismissCallback(this))
        fragment.listDialog().setOnCancel(OptionCancelCallback(this, itemToDelete))
        fragment.listDialog().show(fragment.childFragmentManager, "uploadOptionDialog")
      }
      R.id.tvUploadShowTips -> {
        val progressIndex = fragment.uploadAdapter().hasUploadProgress()
        // An existing progress item is refreshed in place with payload 0 instead of a second one
        // being added.
        if (progressIndex != -1) {
          fragment.uploadAdapter().notifyItemChanged(progressIndex, 0)
        } else {
          // A new UploadProgress(false, 0) is added through addFirstItem when none exists.
          fragment.uploadAdapter().addFirstItem(UploadProgress(false, 0))
        }
        val context = fragment.requireActivity()
        ActivityLauncher.start(context, fragment.coterieId())
      }
    }
  }
}
