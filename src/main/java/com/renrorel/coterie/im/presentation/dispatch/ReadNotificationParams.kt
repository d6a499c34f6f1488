/*
 * Bundles an identifier and a type string, and @Keep stops code shrinking from removing or
 * renaming the class.
 */
package com.renrorel.coterie.im.presentation.dispatch

import androidx.annotation.Keep

@Keep
class ReadNotificationParams(val identifier: String, val type: String)
