package com.renrorel.coterie.ui.editor

import com.werb.library.MoreAdapter

private object LabelAdapterInitializer : () -> MoreAdapter {
    /**
     * Each call builds a new MoreAdapter instance; nothing is cached between calls.
     */
    override fun invoke(): MoreAdapter {
        val adapter = MoreAdapter()
        return adapter
    }
}
