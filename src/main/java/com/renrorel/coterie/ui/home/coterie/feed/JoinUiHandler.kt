/*
 * Wraps a Subject as a plain function, so callers can push JoinUI values into it as events.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity.Companion.JoinUI
import io.reactivex.subjects.Subject as a_2

internal class JoinUiHandler(private val subject: a_2<JoinUI>) : (JoinUI) -> Unit {
    override fun invoke(p1: JoinUI) {
        subject.onNext(p1)
    }
}
