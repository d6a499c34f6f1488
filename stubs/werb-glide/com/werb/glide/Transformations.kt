// Stand-in (not served): the readable names of the com.werb.a Glide transformations used here.
package com.werb.glide

/** Rounded corners, the radius in dp: RoundedCornersTransform(context, radius). */
typealias RoundedCornersTransform = com.werb.a.a_2

/** Rounded corners, the radius in pixels: RoundedTransformation(radius). */
typealias RoundedTransformation = com.werb.a.h
