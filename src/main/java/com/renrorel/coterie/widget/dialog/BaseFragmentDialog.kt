package com.renrorel.coterie.widget.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R

/**
 * The app's dialog base: the subclass gives its content view, and the window takes the width,
 * height, gravity and animation set before it shows.
 */
abstract class BaseFragmentDialog : DialogFragment() {

    private var dialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT
    private var dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    private var dialogGravity = Gravity.CENTER
    private var animationStyle = 0
    private var cancelOnTouchOutside = true

    val dialogContext: Context
        get() = requireContext()

    fun safeContext(): Context = context ?: MyApp.instance

    fun hostActivity(): FragmentActivity = requireActivity()

    fun setDialogWidth(width: Int) {
        dialogWidth = width
    }

    fun setDialogHeight(height: Int) {
        dialogHeight = height
    }

    fun setDialogGravity(gravity: Int) {
        dialogGravity = gravity
    }

    fun setAnimationStyle(style: Int) {
        animationStyle = style
    }

    fun setCancelOnTouchOutside(cancel: Boolean) {
        cancelOnTouchOutside = cancel
    }

    abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        createContentView(inflater, container, savedInstanceState)

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(cancelOnTouchOutside)
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(dialogWidth, dialogHeight)
            setGravity(dialogGravity)
            if (animationStyle != 0) setWindowAnimations(animationStyle)
        }
    }
}

/** A dialog's page: a white column padded by [pad] on each side, under [title] where there is one. */
fun dialogColumn(context: Context, pad: Int, title: CharSequence?): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(pad, pad, pad, pad)
    setBackgroundResource(R.color.color_FFFFFF)
    title?.let { addView(AppCompatTextView(context).apply { text = it; textSize = 17f }) }
}

/** A dialog's text button: [text], padded by [pad] across and half of it up and down, runs [click]. */
fun dialogButton(context: Context, pad: Int, text: CharSequence, click: () -> Unit) = AppCompatTextView(context).apply {
    this.text = text
    setPadding(pad, pad / 2, pad, pad / 2)
    setOnClickListener { click() }
}
