/*
 * Empty class with no members, constructor arguments or behavior.
 */
package com.renrorel.coterie.widget.card

class PlaceholderHolder {}
