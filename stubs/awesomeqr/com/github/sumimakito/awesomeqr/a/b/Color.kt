// Stand-in for AwesomeQRCode (not served): the minified colour option: auto (take the colours
// from a background picture; there is none here, so it changes nothing), the background, the
// light modules and the dark modules, each an ARGB colour.
package com.github.sumimakito.awesomeqr.a.b

class a_2(val auto: Boolean, val background: Int, val light: Int, val dark: Int)
