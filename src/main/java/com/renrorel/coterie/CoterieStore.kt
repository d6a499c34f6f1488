/*
 * CoterieStore keeps coterie detail responses in an in-memory observable map and fills misses from
 * the local feed database, then from the network. Changes to that map are relayed as a shared
 * stream of identifiers, and observeCoterie looks the coterie up again on each matching change.
 * Actions sent through dispatch go to the handler given to actionStore, which edits the cached
 * response and persists it through FeedCache. The same actions are relayed on a shared stream that
 * observeCoterieState pairs with the current coterie. clearCache empties memory at once and
 * deletes the database rows in the background.
 */
package com.renrorel.coterie

import com.google.gson.Gson
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.db.cache.feed.FeedCacheDatabase
import com.renrorel.coterie.db.cache.feed.FeedsCoterieCache
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.service.CoterieApi
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.CoterieFeedRepository
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.NetworkUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.observable.ObservableMap
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import java.util.concurrent.Callable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

object CoterieStore : KodeinAware {

    override val kodein: Kodein by closestKodein(MyApp.instance)

    private val coterieApi: CoterieApi by instance("SingleCoterie")

    private val coterieCache = ObservableMap<String, CoterieDetailResponse>()
    /**
     * Built once and shared, so every subscriber uses a single map listener. It is registered when
     * the first subscriber arrives, and the map's listeners are cleared when the last one
     * disposes.
     */
    private val changeStream: Observable<String> = Observable.create(ObservableOnSubscribe<String> {
        val function: (String) -> Unit = it::onNext
        it.setCancellable(Cancellable { coterieCache.clearListeners() })
        coterieCache.addListener(function)
    }).share()

    /**
     * Name and member changes edit the response object returned by getCoterie in place and then
     * save it. If getCoterie gives null, nothing is changed or saved. An exit only drops the
     * memory entry, not the stored copy.
     */
    private val actionStore = StateStore<CoterieStore, CoterieAction>({ coterieStore: CoterieStore, coterieAction: CoterieAction ->
        when (coterieAction) {
            is CoterieAction.CoterieSync -> FeedCache.saveCoterieCache(coterieAction.identifier, coterieAction.coterieDetailResponse)
            is CoterieAction.CotrieNameChange -> coterieStore.getCoterie(coterieAction.identifier)?.apply {
                // When space is null the name is left alone, but the response is still saved on
                // the next step.
                this.space?.let {
                    it.name = coterieAction.name
                }
                FeedCache.saveCoterieCache(coterieAction.identifier, this)
            }
            is CoterieAction.CoterieMeUpdate -> coterieStore.getCoterie(coterieAction.identifier)?.apply {
                me = coterieAction.me
                FeedCache.saveCoterieCache(coterieAction.identifier, this)
            }

            is CoterieAction.CoterieExit -> coterieStore.removeCoterie(coterieAction.identifier)
        }
    })

    /**
     * Same pattern as changeStream: one shared listener on actionStore, whose listeners are
     * cleared when the last subscriber disposes.
     */
    private val actionStream: Observable<CoterieAction> = Observable.create<CoterieAction> {
        val function: (CoterieAction) -> Unit = it::onNext
        it.setCancellable(Cancellable { actionStore.clearListeners() })
        actionStore.addListener(function)
    }.share()

    /**
     * Locks on the CoterieStore object, but no other method here takes that lock.
     */
    @Synchronized
    @Deprecated("not allow single use,you must replace to CoterieCache saveCoterieCache")
    fun putCoterie(identifier: String, coterieDetailResponse: CoterieDetailResponse) {
        coterieCache.put(identifier, coterieDetailResponse)
    }

    /**
     * Lookup order is memory cache, then the local database, then the network; the first hit wins.
     * The empty identifier is the account's own (its nickname and avatar as "me"), kept here once
     * read, as the account screen reads and changes it.
     */
    fun getCoterie(identifier: String): CoterieDetailResponse? {
        coterieCache[identifier]?.apply {
            // keep the member's vip flag in step with the coterie's vip info
            me?.is_vip = vip?.isVip ?: false
            return this
        }
        // Only non-empty identifiers go to the database and network. This block returns, so the
        // account fallback below is reached only for the empty identifier.
        if (identifier != "") {
            // Blocks the calling thread until the database read, and the network call if one is
            // needed, finish on the IO dispatcher.
            return runBlocking {
                LogUtils.log("SingleCoterie", "beginTransaction getCoterieFormLocalDb")
                val cacheDb = withContext(Dispatchers.IO) {
                    val db = FeedCacheDatabase.getInstance()
                    db
                        .runInTransaction(
                            Callable<FeedsCoterieCache> {
                                db
                                    .coterieCacheDao()
                                    .getCoterieCache(identifier)
                            }
                        )

                }
                LogUtils.log("SingleCoterie", "endTransaction getCoterieFormLocalDb ")
                // A stored response is put into memory so the next lookup is a memory hit, and the
                // vip flag is synced as on the memory path.
                cacheDb?.response?.apply {
                    coterieCache.put(identifier, this)
                    me?.is_vip = vip?.isVip ?: false
                    return@runBlocking this
                }
                LogUtils.log("SingleCoterie", "before enterSpace identifier=$identifier")
                // When offline, a toast is shown and the lookup yields null without trying the
                // request.
                val coterieDetailResponse: CoterieDetailResponse? = if (NetworkUtils.isConnected())
                    withContext(Dispatchers.IO) {
                        try {
                            // blockingFirst(null) gives null if the stream completes without an
                            // item. Any exception is printed and also turns into null.
                            coterieApi.enterSpaceById(identifier).compose(RequestHelper.requestTransformer(identifier)).blockingFirst(null)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                    }
                else {
                    ToastUtils.show(R.string.network_error.resString())
                    null
                }
                LogUtils.log("SingleCoterie", "end enterSpace coterieDetailResponse=$coterieDetailResponse")
                if (coterieDetailResponse != null) {
                    // A network result is saved through FeedCache but is not put into coterieCache
                    // on this line.
                    FeedCache.saveCoterieCache(identifier, coterieDetailResponse)
                    coterieDetailResponse.me?.let {
                        it.is_vip = coterieDetailResponse.vip?.isVip ?: false
                    }
                    coterieDetailResponse
                } else {
                    null
                }
            }
        }
        // With no logged-in user this returns null. Otherwise it builds a response holding only
        // me, which later lookups of "" return from memory.
        return AccountStore.user?.let { account -> CoterieDetailResponse().apply { me = account }.also { coterieCache.put("", it) } }
    }

    fun removeCoterie(identifier: String) {
        coterieCache.remove(identifier)
    }

    fun observeCoterie(identifier: String): Observable<CoterieDetailResponse> {
        // Each emission looks the coterie up again; a lookup that gives null (the cache cleared at
        // logout) emits nothing.
        return changeStream.filter(Predicate<String> { it == identifier }).flatMapMaybe { io.reactivex.Maybe.fromCallable { getCoterie(identifier) } }
    }

    fun observeCoterieState(identifier: String): Observable<CoterieState> {
        // Each action for this identifier is paired with the coterie as it is after the lookup. If
        // the lookup gives null, nothing is emitted.
        return actionStream.filter(Predicate<CoterieAction> { it.identifier == identifier }).flatMapMaybe { action -> io.reactivex.Maybe.fromCallable<CoterieState> { getCoterie(identifier)?.let { coterie -> CoterieState(action, coterie) } } }
    }

    fun clearCache() {
        coterieCache.clear()
        // The delete runs in the background, so a getCoterie call made before it finishes can
        // still read the old row and put it back into memory.
        GlobalScope.launch(Dispatchers.IO) {
            FeedCacheDatabase.getInstance().apply {
                runInTransaction {
                    coterieCacheDao().deleteAll()
                }
            }
        }
    }

    fun dispatch(action: CoterieAction) {
        // Runs the action handler on a new thread and returns at once. The Disposable from
        // subscribe is not kept, so the work cannot be cancelled.
        io.reactivex.Maybe.create(io.reactivex.MaybeOnSubscribe<Any> {
            actionStore.dispatch(this, action)
            it.onSuccess(Any())
        })
            .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
            .subscribe()
    }

    fun loadCoterie(identifier: String, succeed: (response: CoterieDetailResponse) -> Unit): Disposable {
        // On success the response is stored both as Gson JSON and as an object before succeed
        // runs. The returned Disposable lets the caller cancel the load.
        return CoterieFeedRepository().getCoterieDetail(identifier)
            .subscribe(Consumer<CoterieDetailResponse> {
                FeedCache.saveCoterieJson(
                    identifier,
                    Gson().toJson(it),
                    it
                )
                succeed(it)
            }, Consumer<Throwable> {
                // load failures are ignored
            })
    }

}
