package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * A punch request failed; message is the server's error text, shown as a toast.
 */
data class PunchErrorEvent(val message: String?)
