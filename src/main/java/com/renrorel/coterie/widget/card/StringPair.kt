/*
 * Holds two read-only strings; as a plain class, its equality is by reference.
 */
package com.renrorel.coterie.widget.card

class StringPair(val first: String, val second: String)
