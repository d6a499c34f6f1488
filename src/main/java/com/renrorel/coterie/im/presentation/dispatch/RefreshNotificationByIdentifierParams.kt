/*
 * Pairs an identifier with a CoterieCacheInfo, and @Keep preserves the class through shrinking and
 * renaming.
 */
package com.renrorel.coterie.im.presentation.dispatch

import androidx.annotation.Keep
import com.renrorel.coterie.ui.home.coterie.notices.CoterieCacheInfo

@Keep
class RefreshNotificationByIdentifierParams(val identifier: String, val coterieCacheInfo: CoterieCacheInfo)
