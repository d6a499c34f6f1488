/*
 * Pairs text with a type declared as Any, so readers must check or cast it before use.
 */
package com.renrorel.coterie.im.presentation.dispatch

class TextTypeHolder(val text: String, val type: Any)
