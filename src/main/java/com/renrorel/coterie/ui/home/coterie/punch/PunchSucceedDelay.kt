/*
 * Suspends for the given milliseconds, then shows a punch toast whose text is the punch_succeed
 * string formatted with the score and colored through CoterieTextUtils using the space identifier.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getStringById
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.widget.toast.PunchToast
import kotlinx.coroutines.delay

suspend fun showPunchSucceedAfterDelay(millis: Long, score: String, activity: PunchNoteShareActivity) {
    delay(millis)
    // A single space stands in when the activity has no topic, space or identifier.
    val identifier = activity.topic?.space?.identifier ?: " "
    val content = String.format(
        MyApp.instance.getStringById(R.string.punch_succeed),
        score
    )
    CoterieTextUtils.instance.buildColoredText(identifier, content, score.length).let {
        PunchToast.showScore(it)
    }
}
