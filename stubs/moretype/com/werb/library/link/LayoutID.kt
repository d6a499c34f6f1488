// Stand-in for the MoreType RecyclerView library (not served): names a holder's layout.
package com.werb.library.link

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class LayoutID(val value: Int)
