/*
 * Each call builds a new MessageActionPopup from the container view's context, so no popup is
 * shared between calls.
 */
package com.renrorel.coterie.ui.im.holder

import android.view.View
import com.renrorel.coterie.widget.MessageActionPopup

internal class ContainerWidgetFactory(
    private val containerView: View
) : () -> MessageActionPopup {
    override fun invoke(): MessageActionPopup = createWidget()

    fun createWidget(): MessageActionPopup = MessageActionPopup(containerView.context)
}
