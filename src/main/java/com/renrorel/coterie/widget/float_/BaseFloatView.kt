/*
 * A base for floating views that inflates one audio layout into the AVCallFloatView when it is
 * built. It keeps the view registered on the default EventBus only while it is attached to a
 * window. On detach it disposes every Disposable that subclasses added to disposableList.
 */
package com.renrorel.coterie.widget.float_

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renrorel.coterie.R
import com.renrorel.coterie.common.permission.AVCallFloatView
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus

abstract class BaseFloatView(context: Context) : AVCallFloatView(context) {
    /**
     * Inflated with no parent, so addView applies floatLayoutParams to it.
     */
    private val audioView: View =
        LayoutInflater.from(context).inflate(R.layout.widget_view_float_audio_view, null)
    private val floatLayoutParams by lazy { ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
    protected val disposableList = mutableListOf<Disposable>()

    /**
     * This runs after audioView is set, because that property is declared above the block.
     */
    init {
        addView(audioView, floatLayoutParams)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // EventBus throws on register if this class and its superclasses declare no @Subscribe
        // method.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
        disposableList.forEach {
            it.dispose()
        }
    }
}
