// Stand-in for the MoreType RecyclerView library (not served): marks a holder field that the
// adapter fills from the register item's injectValueMap.
package com.werb.library.inject

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Inject(val value: String)
