// Stand-in for AwesomeQRCode (not served): the minified render option, set by overloads of a:
// the content (String), the side in pixels (Int), the error correction level, the dot scale
// (Float, the share of a module that is drawn), clear border (Boolean: no quiet zone) and the
// colours (a.b.a_2).
package com.github.sumimakito.awesomeqr.a

import com.github.sumimakito.awesomeqr.a.b.a_2 as Color
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class a_2 {
    var content: String? = null
        private set
    var size = 800
        private set
    var errorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.M
        private set
    var dotScale = 1f
        private set
    var clearBorder = false
        private set
    var color = Color(false, WHITE, WHITE, BLACK)
        private set

    fun a(content: String?) { this.content = content }

    fun a(size: Int) { this.size = size }

    fun a(level: ErrorCorrectionLevel) { errorCorrectionLevel = level }

    fun a(dotScale: Float) { this.dotScale = dotScale }

    fun a(clearBorder: Boolean) { this.clearBorder = clearBorder }

    fun a(color: Color) { this.color = color }

    private companion object {
        const val WHITE = -0x1
        const val BLACK = -0x1000000
    }
}
