/*
 * Reports one behavior-analysis body to TopicApi and forgets it. postBehavior wraps the call,
 * composes transform(), and subscribes at once, so the request starts inside the call and only the
 * returned Disposable can cancel it.
 */
package com.renrorel.coterie.network.repository

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.model.BehaviorAnalysisBody
import com.renrorel.coterie.network.service.TopicApi
import com.renrorel.coterie.network.transform
import com.renrorel.coterie.network.wrap
import io.reactivex.disposables.Disposable
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class BehaviorRepository : KodeinAware {

    override val kodein by closestKodein(MyApp.instance)

    private val api: TopicApi by instance()

    // Results and errors are ignored
    fun postBehavior(body: BehaviorAnalysisBody): Disposable =
        wrap(api.postBehavior(body))
            .compose(transform())
            .subscribe({ }, { })

}
