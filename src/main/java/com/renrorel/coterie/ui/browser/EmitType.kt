/*
 * Two constants, warning and success, named in lowercase.
 */
package com.renrorel.coterie.ui.browser

enum class EmitType {
    warning, success
}
