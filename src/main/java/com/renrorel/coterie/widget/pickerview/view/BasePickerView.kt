package com.renrorel.coterie.widget.pickerview.view

import android.app.Dialog
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.renrorel.coterie.R
import com.renrorel.coterie.widget.pickerview.builder.PickerOptions

/**
 * A picker shown as a dialog at the bottom of the screen: the builder's custom layout, whose
 * listener wires the finish and cancel buttons, with the wheels put in its wheel container.
 */
abstract class BasePickerView(protected val options: PickerOptions, wheelContainerId: Int) {

    /** The inflated custom layout; handed to the listeners as the view of the selection. */
    val rootView: View = LayoutInflater.from(options.context).inflate(options.layoutRes, null)

    protected val wheels: LinearLayout = (rootView.findViewById<ViewGroup>(wheelContainerId) as LinearLayout).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
    }

    private var keyBackCancelable = true

    private val dialog = Dialog(options.context).apply {
        setContentView(rootView)
        setCanceledOnTouchOutside(options.outSideCancelable)
        setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && !keyBackCancelable
        }
        window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    init {
        if (options.bgColor != 0) rootView.setBackgroundColor(options.bgColor)
        if (options.submitColor != 0) rootView.findViewById<TextView>(R.id.tv_finish)?.setTextColor(options.submitColor)
        if (options.cancelColor != 0) rootView.findViewById<TextView>(R.id.tv_cancel)?.setTextColor(options.cancelColor)
        options.customListener?.customLayout(rootView)
    }

    val isShowing: Boolean get() = dialog.isShowing

    fun show() = dialog.show()

    /** The picker opens without its slide-in when [withAnim] is false; this dialog has none. */
    @Suppress("UNUSED_PARAMETER")
    fun show(withAnim: Boolean) = dialog.show()

    fun dismiss() = dialog.dismiss()

    /** Whether the back key closes the picker (by default it does). */
    fun setKeyBackCancelable(cancelable: Boolean) {
        keyBackCancelable = cancelable
    }

    /** Tells the select listener what the wheels show now. */
    abstract fun returnData()

    protected fun wheel(min: Int, max: Int, label: String): NumberPicker {
        val picker = NumberPicker(options.context).apply {
            minValue = min
            maxValue = max
            wrapSelectorWheel = options.cyclic
            descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                textSize = options.textSizeContent * resources.displayMetrics.scaledDensity
                setTextColor(options.textColorCenter)
            }
        }
        wheels.addView(picker)
        if (label.isNotEmpty()) {
            wheels.addView(TextView(options.context).apply {
                text = label
                setTextColor(options.textColorCenter)
            })
        }
        return picker
    }
}
