/*
 * Body asking about several permissions at once; member_id may be null.
 */
package com.renrorel.coterie.api.request

import androidx.annotation.Keep

@Keep
class CheckPermissionsBody(val identifier: String, val member_id: String?, val permissions: Array<String>)
