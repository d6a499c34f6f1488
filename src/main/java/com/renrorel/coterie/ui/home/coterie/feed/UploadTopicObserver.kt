/*
 * Opens the topic editor for a loaded upload topic. Inside a coroutine launched on the fragment,
 * it logs an event. If the upload adapter holds a progress item, it passes that item's index to
 * the adapter's b, waits 100 ms and recomputes the recycler view's item decorations. It then
 * launches NewEditorActivity with the coterie and an optional preselected label.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.db.UploadTopic
import com.renrorel.coterie.extension.hasUploadProgress
import com.renrorel.coterie.model.LabelType
import com.renrorel.coterie.ui.editor.NewEditorActivity
import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UploadTopicObserver(private val menu: UploadMenuItemListener) : Consumer<UploadTopic> {
  override fun accept(topic: UploadTopic) {
    launchTopicEditor(topic)
  }

  fun launchTopicEditor(topic: UploadTopic) {
    val fragment = menu.itemClick.fragment
    fragment.launch {
      val context = fragment.requireActivity()
      LogUtils.logEvent(context, fragment.coterieId(), 0)
      val index = fragment.uploadAdapter().hasUploadProgress()
      if (index != -1) {
        fragment.uploadAdapter().b(index)
        delay(100)
        (fragment.findCachedViewById(ViewIds.recyclerView) as RecyclerView).invalidateItemDecorations()
      }
      val labels = fragment.labels()
      val coterie = fragment.coterie()
      // a label is only preselected when at least one label is not of the invalid type
      val selected = if (labels.any { it.type_name != LabelType.invalid.name }) {
        // The first label with isClicked set wins, and the result is null when none is clicked.
        labels.firstOrNull { it.isClicked }
      } else {
        null
      }
      NewEditorActivity.launchEditor(context,
          "TOPIC_EDITOR", coterie, selected)
    }
  }
}
