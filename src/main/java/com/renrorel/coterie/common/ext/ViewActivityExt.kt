package com.renrorel.coterie.common.ext

import android.content.Context
import android.view.View
import com.renrorel.coterie.common.ActivityContextUtils

fun View.getActivity() = ActivityContextUtils.findActivity(this)

/** The activity when there is one, else the view's own context. */
fun View.getActivityContext(): Context = getActivity() ?: context

fun View.onClick(other: View, listener: View.OnClickListener) = ActivityContextUtils.bindClick(this, other, listener)
