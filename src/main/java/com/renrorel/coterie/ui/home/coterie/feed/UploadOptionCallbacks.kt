package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View
import kotlin.jvm.internal.Ref

/** Forgets the view picked in an earlier showing of the upload options. */
class DismissClearRef(private val ref: Ref.ObjectRef<View?>) : () -> Unit {
  override fun invoke() {
    ref.element = null
  }
}

/** Redraws the whole feed when the upload options close, whichever row was chosen. */
class OptionDismissCallback(private val itemClick: UploadItemClickListener) : () -> Unit {
  override fun invoke() {
    itemClick.fragment.uploadAdapter().notifyDataSetChanged()
  }
}

/** A cancelled upload options sheet clears the selected state of the stored view. */
class OptionCancelCallback(private val itemClick: UploadItemClickListener,
                           private val ref: Ref.ObjectRef<View?>) : () -> Unit {
  override fun invoke() {
    ref.element?.isSelected = false
  }
}
