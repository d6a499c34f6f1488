/*
 * Declares an empty class with no members, fields or behaviour.
 */
package com.renrorel.coterie.ui.im.event

class EventConstants
