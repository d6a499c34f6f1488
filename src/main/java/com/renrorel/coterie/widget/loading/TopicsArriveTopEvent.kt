package com.renrorel.coterie.widget.loading

/** Posted when a space's topic list has been scrolled back to its top (arrived true). */
class TopicsArriveTopEvent(val arrived: Boolean)
