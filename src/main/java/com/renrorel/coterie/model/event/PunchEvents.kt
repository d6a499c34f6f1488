package com.renrorel.coterie.model.event

import com.renrorel.coterie.model.RemarkModel
import com.renrorel.coterie.model.Topic

/** A punch note was published or edited. */
class FinishPunchNoteEvent(val topic: Topic)

/** A punch score was added or changed on the note [text] (its id). */
class FinishPunchScoreEvent(val remark: RemarkModel, val text: String, val type: PunchScoreType) {
    val remarkText: String get() = text
    val scoreType: PunchScoreType get() = type
}
