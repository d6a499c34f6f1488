package com.renrorel.coterie.ui.editor

import com.werb.library.a_2

private object LabelAdapterInitializer : () -> a_2 {
    /**
     * Each call builds a new a_2 instance; nothing is cached between calls.
     */
    override fun invoke(): a_2 {
        val adapter = a_2()
        return adapter
    }
}
