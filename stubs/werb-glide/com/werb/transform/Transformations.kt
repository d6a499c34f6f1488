// Stand-in (not served): the readable names of the com.werb.a Glide transformations used here.
package com.werb.transform

/** A circle crop. */
typealias ImageTransform = com.werb.a.e

/** Rounded corners, the radius in pixels: RoundedCornersTransform(radius). */
typealias RoundedCornersTransform = com.werb.a.h
