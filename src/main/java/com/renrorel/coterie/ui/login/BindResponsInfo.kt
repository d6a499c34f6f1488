/*
 * Holds the outcome of a WeChat bind: a success flag, a bind method string, button and alert text,
 * and an ExistUserInfo. Setters are private, and equals, hashCode and toString all cover the same
 * six fields, so two instances are equal only when every field matches.
 */
package com.renrorel.coterie.ui.login

import java.io.Serializable

class BindResponsInfo : Serializable {
    var bindSuccess = false
        private set
    var changeBindMethod: String? = null
        private set
    var buttonText: String? = null
        private set
    var alertTitle: String? = null
        private set
    var alertContent: String? = null
        private set
    var user: ExistUserInfo? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BindResponsInfo) return false

        // user is compared with ExistUserInfo's own equals.
        if (bindSuccess != other.bindSuccess) return false
        if (changeBindMethod != other.changeBindMethod) return false
        if (buttonText != other.buttonText) return false
        if (alertTitle != other.alertTitle) return false
        if (alertContent != other.alertContent) return false
        if (user != other.user) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts at 1 or 0 from bindSuccess, then folds in each field with 31; a null adds 0, so
        // all-null fields with bindSuccess true give 31^5 = 28629151.
        var result = if (bindSuccess) 1 else 0
        result = 31 * result + (changeBindMethod?.hashCode() ?: 0)
        result = 31 * result + (buttonText?.hashCode() ?: 0)
        result = 31 * result + (alertTitle?.hashCode() ?: 0)
        result = 31 * result + (alertContent?.hashCode() ?: 0)
        result = 31 * result + (user?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "BindResponsInfo(bindSuccess=$bindSuccess, changeBindMethod=$changeBindMethod, buttonText=$buttonText, alertTitle=$alertTitle, alertContent=$alertContent, user=$user)"
    }
}
