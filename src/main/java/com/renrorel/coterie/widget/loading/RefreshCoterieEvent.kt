package com.renrorel.coterie.widget.loading

/** Asks the home of the space [coterieId] to go to its top and refresh (a tap on the space tab). */
class RefreshCoterieEvent(val coterieId: String)
