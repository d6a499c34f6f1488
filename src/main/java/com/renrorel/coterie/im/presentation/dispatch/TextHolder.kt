/*
 * Wraps one String, and as a plain class its instances compare by identity, not by text.
 */
package com.renrorel.coterie.im.presentation.dispatch

class TextHolder(val text: String)
