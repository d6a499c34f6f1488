/*
 * Adapts a Kotlin callback to RxJava's Consumer, so LabelViewModel.createLabel can hand each
 * emitted Label straight to its caller.
 */
package com.renrorel.coterie.network.viewmodel

import com.renrorel.coterie.model.Label
import io.reactivex.functions.Consumer

internal class LabelSuccessConsumer(private val succeed: (Label) -> Unit) : Consumer<Label> {
    override fun accept(t: Label) {
        handleResponse(t)
    }
    
    private fun handleResponse(label: Label) {
        succeed(label)
    }
}
