/*
 * Handles a successful area-detail response by saving it in AreaCache under the given identifier,
 * then publishing its partition to the presenter's partitionLive when that LiveData exists.
 */
package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.api.response.AreaDetail
import com.renrorel.coterie.AreaCache
import io.reactivex.functions.Consumer

/**
 * 缓存空间详情并更新分区
 */
internal class AreaDetailConsumer(private val identifier: String,
                                  private val presenter: TopicEditorPresenter,
                                  private val partitionId: String) :
        Consumer<AreaDetail> {
    override fun accept(value: AreaDetail) {
        AreaCache.save(identifier, value)
        presenter.partitionLive?.value = value.partition
    }
}
