package com.renrorel.coterie.extension

import android.content.Context
import android.graphics.drawable.Drawable
import com.renrorel.coterie.R

/** The space-icon placeholder, as a drawable for Glide's placeholder(). */
fun Context.placeholderDrawable(): Drawable = drawableOf(R.drawable.quanzi_placeholder)
