/*
 * Immutable event carrying one name string, which callers may omit when building it.
 */
package com.renrorel.coterie.ui.me

data class MyInfoEvent(val name: String = "")
