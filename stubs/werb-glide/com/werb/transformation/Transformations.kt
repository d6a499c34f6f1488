// Stand-in (not served): the readable names of the com.werb.a Glide transformations used here.
package com.werb.transformation

/** A circle with a border: CircleBorderTransform(borderWidth, borderColor). */
typealias CircleBorderTransform = com.werb.a.b

/** A circle with a border: RoundedCornersTransformation(borderWidth, borderColor). */
typealias RoundedCornersTransformation = com.werb.a.b

/** Rounded corners, the radius in dp: RoundedCornersTransform(context, radius). */
typealias RoundedCornersTransform = com.werb.a.a_2
