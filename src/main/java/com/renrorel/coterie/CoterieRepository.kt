package com.renrorel.coterie

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.renrorel.coterie.api.request.CoterieId
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.db.cache.AppCacheDatabase
import com.renrorel.coterie.db.cache.home.HomeDataCache
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.repository.UserRepository
import com.renrorel.coterie.network.service.CoterieApi
import com.renrorel.coterie.store.AccountStore
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * The user's spaces shown in the home: the list (its first page kept per user in the cache
 * database, so it shows before the network answers), the space shown, and their order.
 */
class CoterieRepository : KodeinAware {

    override val kodein by closestKodein(MyApp.instance)
    private val coterieApi: CoterieApi by instance("SingleCoterie")

    /** True while the list is being loaded from the network. */
    val refreshingLiveData = MutableLiveData<Boolean>()

    /** The space shown in the home; null when none. */
    val coterieLiveData = MutableLiveData<Coterie?>()

    /** The same loading state as refreshingLiveData, for the screens that show the list's refresh. */
    val successLiveData = MutableLiveData<Boolean>()
    val failureLiveData = MutableLiveData<Throwable>()
    val coterieListLiveData = MutableLiveData<List<Coterie>>()

    /** True once a load is over, whatever its result. */
    val dismissLiveData = MutableLiveData<Boolean>()

    private val coteries = ArrayList<Coterie>()

    /** The first page kept for the user, if any. */
    fun getCoterieFormLocal(): Observable<SpaceListResponse> = Observable.fromCallable {
        val uid = AccountStore.user?.id ?: return@fromCallable SpaceListResponse()
        val cache = AppCacheDatabase.getInstance().homeDataDao().find(uid)
        cache?.let { Gson().fromJson(it.data, SpaceListResponse::class.java) } ?: SpaceListResponse()
    }.subscribeOn(Schedulers.io()).let { RequestHelper.applySchedulers(it) }.doOnNext {
        if (coteries.isEmpty() && it.spaces.isNotEmpty()) show(1, it.spaces)
    }

    fun getCoterieFromNet(page: Int): Observable<SpaceListResponse> =
        UserRepository().fetchSpaceList(page.toString(), PAGE_SIZE.toString())
            .doOnSubscribe {
                refreshingLiveData.value = true
                successLiveData.value = true
            }
            .doOnNext { saveCoterieList(page, it) }
            .doOnError { failureLiveData.value = it }
            .doFinally {
                refreshingLiveData.value = false
                successLiveData.value = false
                dismissLiveData.value = true
            }

    /** Page 1 replaces the list (and the copy kept for the user); later pages add to it. */
    fun saveCoterieList(page: Int, response: SpaceListResponse) {
        show(page, response.spaces)
        val uid = AccountStore.user?.id ?: return
        if (page != 1) return
        val cache = HomeDataCache().apply {
            this.uid = uid
            data = Gson().toJson(response)
        }
        Schedulers.io().scheduleDirect { AppCacheDatabase.getInstance().homeDataDao().insert(cache) }
    }

    private fun show(page: Int, spaces: List<Coterie>) {
        if (page == 1) coteries.clear()
        coteries.addAll(spaces.filter { space -> coteries.none { it.identifier == space.identifier } })
        coterieListLiveData.value = ArrayList(coteries)
    }

    fun reorderCoterie(coterieIds: ArrayList<String>): Observable<Void> =
        RequestHelper.compat(coterieApi.reorderSpaces(CoterieId(coterieIds)))
            .compose(RequestHelper.applyToast<Void>())
            .doOnComplete { reloadCoteries() } // the list kept for the next start takes the new order

    /** Fetches each listed space again into CoterieStore; null when the list is empty. */
    fun getSyncCoteries(): Observable<Unit>? {
        if (coteries.isEmpty()) return null
        return Observable.fromIterable(ArrayList(coteries))
            .concatMap { space ->
                RequestHelper.compat(coterieApi.enterSpaceById(space.identifier))
                    .compose(RequestHelper.response(space.identifier))
                    .map { CoterieStore.putCoterie(space.identifier, it) }
                    .onErrorResumeNext(Observable.empty())
            }
    }

    /** Puts the changed space in place of its old entry (at the top with shouldPin). */
    fun saveCoterieState(coterie: Coterie, shouldPin: Boolean = false) {
        val index = coteries.indexOfFirst { it.identifier == coterie.identifier }
        if (index >= 0) coteries.removeAt(index)
        coteries.add(if (shouldPin || index < 0) 0 else index, coterie)
        if (coterieLiveData.value?.identifier == coterie.identifier) coterieLiveData.value = coterie
        coterieListLiveData.value = ArrayList(coteries)
    }

    fun deleteCoteries(deleteCoteries: List<Coterie>) {
        coteries.removeAll { space -> deleteCoteries.any { it.identifier == space.identifier } }
        coterieListLiveData.value = ArrayList(coteries)
    }

    fun updateCoterie(coterie: Coterie?) {
        coterieLiveData.value = coterie
    }

    /** Loads the first page again. */
    fun reloadCoteries() {
        getCoterieFromNet(1).subscribe({}, {})
    }

    /** Moves a space within the list (a drag in the list of spaces). */
    fun updateCoterieOrder(fromIndex: Int, toIndex: Int) {
        if (fromIndex !in coteries.indices || toIndex !in coteries.indices) return
        coteries.add(toIndex, coteries.removeAt(fromIndex))
        coterieListLiveData.value = ArrayList(coteries)
    }

    companion object {
        private const val PAGE_SIZE = 25
    }
}
