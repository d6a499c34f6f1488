// Stand-in for the MoreType RecyclerView library (not served): marks a holder field that the
// adapter fills from the register item's injectValueMap (minified name of inject.Inject).
package com.werb.library.b

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class a_2(val a: String)
