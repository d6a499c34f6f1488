/*
 * Empty @Keep marker type carried as ShareData.shareApp.
 */
package com.renrorel.coterie.proxy

import androidx.annotation.Keep

@Keep
class ShareApp {

}
