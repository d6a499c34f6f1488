/*
 * Process-wide singleton of RxJava PublishSubjects that carry IM message lists, conversations,
 * conversation ids and identifiers from producers to subscribers; its Kodein container is resolved
 * from the application instance.
 */
package com.renrorel.coterie.ui.im.viewmodel.repository

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.im.presentation.model.BaseViewMessage
import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.ViewConversation
import io.reactivex.subjects.PublishSubject
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

object ImEventBus : KodeinAware {
    override val kodein: Kodein by closestKodein(MyApp.instance)

    /**
     * A PublishSubject replays nothing, so a subscriber gets only items emitted after it
     * subscribes.
     */
    val messageListSubject: PublishSubject<MutableList<NimMessage>> = PublishSubject.create()
    val conversationListSubject: PublishSubject<MutableList<ViewConversation>> =
        PublishSubject.create()
    val conversationSubject: PublishSubject<ViewConversation> = PublishSubject.create()
    val conversationIdSubject: PublishSubject<String> = PublishSubject.create()

    val identifierSubject: PublishSubject<String> = PublishSubject.create()

    /**
     * Carries a raw message together with its view form in one emission.
     */
    val messagePairSubject: PublishSubject<Pair<NimMessage, BaseViewMessage>> = PublishSubject.create()
}
