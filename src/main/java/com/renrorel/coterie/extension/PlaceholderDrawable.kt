package com.renrorel.coterie.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.request.RequestOptions
import com.renrorel.coterie.R

/** The space-icon placeholder, as a drawable for Glide's placeholder(). */
fun Context.placeholderDrawable(): Drawable = drawableOf(R.drawable.quanzi_placeholder)

/** A space icon's options: the placeholder shows until the icon loads, both shaped by [transformation]. */
fun Context.getCornerOptions(transformation: Transformation<Bitmap>): RequestOptions =
    RequestOptions().placeholder(placeholderDrawable()).transform(transformation)
