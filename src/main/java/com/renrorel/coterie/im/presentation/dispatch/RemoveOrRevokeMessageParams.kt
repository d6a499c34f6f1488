/*
 * Pairs a session id with a nullable IMMessage from the NIM SDK, so readers must handle null.
 */
package com.renrorel.coterie.im.presentation.dispatch

import androidx.annotation.Keep
import com.netease.nimlib.sdk.msg.model.IMMessage

@Keep
class RemoveOrRevokeMessageParams(val sessionId: String, val imMessage: IMMessage?)
