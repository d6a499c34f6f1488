package com.renrorel.coterie.common.permission

import android.content.Context
import android.widget.FrameLayout

/**
 * The root of the views shown in the floating window (audio, course and live players).
 */
open class AVCallFloatView(context: Context) : FrameLayout(context)
