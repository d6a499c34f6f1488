// Stand-in for the MoreType RecyclerView library (not served): names a holder's layout
// (minified: com.werb.library.d.a_2).
package com.werb.library.link

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class LayoutID(val value: Int)
