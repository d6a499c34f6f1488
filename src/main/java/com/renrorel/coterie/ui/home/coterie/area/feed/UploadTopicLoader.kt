package com.renrorel.coterie.ui.home.coterie.area.feed

import com.renrorel.coterie.db.UploadTopic
import com.renrorel.coterie.extension.hasUploadProgress
import com.renrorel.coterie.ui.editor.NewEditorActivity
import io.reactivex.functions.Consumer

/**
 * The doOnSuccess step of the upload-topic query (on the main thread): the upload card leaves the
 * area feed and the editor opens on this space and area, before the publisher turns the same
 * topic into a draft.
 */
class UploadTopicLoader(private val menu: UploadMenuItemClickListener) : Consumer<UploadTopic> {
    override fun accept(topic: UploadTopic) {
        menu.activity.run {
            val index = adapter.hasUploadProgress()
            if (index != -1) adapter.b(index)
            NewEditorActivity.launchEditor(this, "TOPIC_EDITOR", detail?.space, tempPartition = coterie)
        }
    }
}
