/*
 * Pairs an Apply with a UserInfo that starts as null and can be set later.
 */
package com.renrorel.coterie.widget.card

import com.renrorel.coterie.model.Apply
import com.renrorel.coterie.ui.login.UserInfo

class ApplyUserInfo(val apply: Apply, var userInfo: UserInfo? = null)
