/*
 * Holds an optional count, which is null when none is given.
 */
package com.renrorel.coterie.ui.notify

class NotifyCountHolder(val count: Int? = null)
