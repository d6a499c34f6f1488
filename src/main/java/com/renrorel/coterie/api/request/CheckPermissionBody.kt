/*
 * Body asking about one permission in space identifier; member_id may be null.
 */
package com.renrorel.coterie.api.request

import androidx.annotation.Keep

@Keep
class CheckPermissionBody(val identifier: String, val member_id: String?, val permission: String)
