/*
 * Gives RequestHelper's scheduling, response and binding steps as top-level functions and
 * extensions, each forwarding in a single call. Every scheduling form builds a fresh IoMain, so
 * subscription runs on Schedulers.io() and items arrive on the main thread. Every response form
 * returns RequestHelper.response, so only the identifier and toast flag it passes change what
 * happens on failure. Every binding form calls RequestHelper.bindLifecycle. Any other parameters
 * are accepted and dropped, so passing them changes nothing.
 */
package com.renrorel.coterie.network

import androidx.lifecycle.LifecycleOwner
import com.renrorel.coterie.utils.LogUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

// The RequestHelper steps in the short forms the screens import: scheduling (the stream keeps its
// type), response transformers (Response<T> to T) and binding a subscription to its owner.

// ---- scheduling

fun <T> applySchedulers() = RequestHelper.IoMain<T>()
/**
 * Same as applySchedulers; IoMain holds no state, so a fresh one per call behaves like any other.
 */
fun <T> applyIoMain() = RequestHelper.IoMain<T>()
fun <T> applyIoSchedulers() = RequestHelper.IoMain<T>()
fun <T> defaultSchedulers() = RequestHelper.IoMain<T>()
fun <T> delayTransformer() = RequestHelper.IoMain<T>()
fun <T> ioMain() = RequestHelper.IoMain<T>()
fun <T> ioToMain() = RequestHelper.IoMain<T>()
fun <T> ioToMainThread() = RequestHelper.IoMain<T>()
fun <T> networkTransformer() = RequestHelper.IoMain<T>()
fun <T> pageParams() = RequestHelper.IoMain<T>()
fun <T> schedule() = RequestHelper.IoMain<T>()
fun <T> scheduler() = RequestHelper.IoMain<T>()
fun <T> schedulerTransformer() = RequestHelper.IoMain<T>()
fun <T> schedulers() = RequestHelper.IoMain<T>()
fun <T> schedulersTransformer() = RequestHelper.IoMain<T>()
/**
 * Both flags are dropped: this only moves the stream to io and back to the main thread, and it
 * shows no toast or loading.
 */
fun <T> requestTransform(showErrorToast: Boolean = false, showLoading: Boolean = false) = RequestHelper.IoMain<T>()

/**
 * Extension forms of the same step: compose keeps the receiver an Observable of the same item type
 * and changes only its threads.
 */
fun <T> Observable<T>.applySchedulers(): Observable<T> = compose(RequestHelper.IoMain())
fun <T> Observable<T>.ioToMain(): Observable<T> = compose(RequestHelper.IoMain())
fun <T> Observable<T>.schedule(): Observable<T> = compose(RequestHelper.IoMain())
fun <T> Observable<T>.request(): Observable<T> = compose(RequestHelper.IoMain())
fun <T> Observable<T>.handle(): Observable<T> = compose(RequestHelper.IoMain())
fun <T> Observable<T>.netWork(): Observable<T> = compose(RequestHelper.IoMain())
fun <T> Observable<T>.toRequest(): Observable<T> = compose(RequestHelper.IoMain())
fun <T> Observable<T>.wrap(): Observable<T> = compose(RequestHelper.IoMain())
fun <T> Observable<T>.wrapRequest(): Observable<T> = compose(RequestHelper.IoMain())
/**
 * Renamed on the JVM because Observable<T>.wrap() above also compiles to a static
 * wrap(Observable), and two such methods would clash. Kotlin callers still write wrap(source).
 */
@JvmName("wrapOf")
fun <T> wrap(source: Observable<T>): Observable<T> = source.compose(RequestHelper.IoMain())

/** Disposes the subscription when [owner] is destroyed. */
fun <T> Observable<T>.bindToActivity(owner: LifecycleOwner): Observable<T> =
    doOnSubscribe { RequestHelper.bindLifecycle(it, owner) }

/** Runs the request, logging a failure, for as long as [owner] lives. */
fun <T> Observable<T>.trySubscribe(owner: Any?) =
    RequestHelper.bindLifecycle(subscribe({}, { LogUtils.log("RequestHelper", "request failed: $it") }), owner)

/** A subscription already made, kept for as long as [owner] lives. */
fun Disposable.trySubscribe(owner: Any?) = RequestHelper.bindLifecycle(this, owner)

// ---- response transformers

fun <T : Any> transform(identifier: String? = null, showToast: Boolean = true) = RequestHelper.response<T>(identifier, showToast)
/**
 * Unlike transform, the toast flag here is false, so a ServerThrowable is only logged, with
 * space=null in the log line.
 */
fun <T : Any> transformer() = RequestHelper.response<T>()
fun <T : Any> resultTransformer(identifier: String? = null, showToast: Boolean = true) = RequestHelper.response<T>(identifier, showToast)
fun <T : Any> requestTransformer(identifier: String? = null) = RequestHelper.response<T>(identifier, true)
/**
 * showLoading is dropped and showError becomes the toast flag. No identifier is passed, so the
 * failure log reads space=null.
 */
fun <T : Any> responseTransformer(showLoading: Boolean = false, showError: Boolean = true) = RequestHelper.response<T>(null, showError)
/**
 * isUserCenterApi is dropped; only identifier and showToast reach response.
 */
fun <T : Any> handleResponse(identifier: String? = null, showToast: Boolean = true, isUserCenterApi: Boolean = false) =
    RequestHelper.response<T>(identifier, showToast)
fun <T : Any> handleError(identifier: String? = null) = RequestHelper.response<T>(identifier, true)
fun <T : Any> handleErrors(identifier: String) = RequestHelper.response<T>(identifier, true)
fun <T : Any> handleResult(identifier: String) = RequestHelper.response<T>(identifier, true)
/**
 * checkSpace is dropped here and in the other handlers that take it; identifier may be null.
 */
fun <T : Any> handleApiError(identifier: String?, checkSpace: Boolean = true, showToast: Boolean = true) =
    RequestHelper.response<T>(identifier, showToast)
/**
 * isTopic is dropped; a ServerThrowable is always toasted.
 */
fun <T : Any> handleServerError(identifier: String, isTopic: Boolean = false) = RequestHelper.response<T>(identifier, true)
fun <T : Any> spaceErrorHandler(identifier: String, checkSpace: Boolean = true, showToast: Boolean = true) =
    RequestHelper.response<T>(identifier, showToast)
fun <T : Any> errorHandler(identifier: String, checkSpace: Boolean = true, showToast: Boolean = true) = RequestHelper.response<T>(identifier, showToast)
fun <T : Any> errorTransformer(identifier: String, showToast: Boolean = true) = RequestHelper.response<T>(identifier, showToast)
fun <T : Any> commonErrorHandler(identifier: String) = RequestHelper.response<T>(identifier, true)
/**
 * Toasts server errors with no identifier, like loadingParams below.
 */
fun <T : Any> checkResponse() = RequestHelper.response<T>(null, true)
fun <T : Any> getCoterieDetail(identifier: String) = RequestHelper.response<T>(identifier, true)
fun <T : Any> loadingTransformer(identifier: String? = null) = RequestHelper.response<T>(identifier, true)
fun <T : Any> withLoading(identifier: String? = null) = RequestHelper.response<T>(identifier, true)
/**
 * Named for loading, but nothing here shows a loading state; it toasts server errors.
 */
fun <T : Any> loading(identifier: String? = null) = RequestHelper.response<T>(identifier, true)
fun <T : Any> loadingParams() = RequestHelper.response<T>(null, true)

/** [userWaning]: whether the user is to be warned of a failure; the goods calls that deal with errors themselves pass it. */
fun <T : Any> liftHandleResult(dealErrorWithSelf: Boolean = false, userWaning: Boolean = true) =
    RequestHelper.liftHandleResult<T>(dealErrorWithSelf)

// ---- binding

fun addDisposable(disposable: Disposable?, owner: Any?) = RequestHelper.bindLifecycle(disposable, owner)
/**
 * Renamed on the JVM because Disposable.bind(owner) below also compiles to a static
 * bind(Disposable, Object), and the two would clash.
 */
@JvmName("bindOf")
fun bind(disposable: Disposable?, owner: Any?) = RequestHelper.bindLifecycle(disposable, owner)
/**
 * Same reason: the Disposable.bindLifecycle extension below has the same JVM signature.
 */
@JvmName("bindLifecycleOf")
fun bindLifecycle(disposable: Disposable?, owner: Any?) = RequestHelper.bindLifecycle(disposable, owner)

/**
 * Extension forms. If the owner is null or is neither a BaseViewModel2 nor a LifecycleOwner, the
 * owner is only logged and the subscription is left undisposed.
 */
fun Disposable.addTo(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.addToLifecycle(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.autoDispose(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.bind(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.bindAutoDispose(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.bindCompositeDisposable(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.bindLife(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.bindLifecycle(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.bindTo(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
/**
 * Same forwarding as its neighbours; the name adds no editor-specific handling.
 */
fun Disposable.bindToEditorLifeCycle(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.bindToLifecycle(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.bindToViewModel(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.disposable(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.disposeOnDestroy(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.disposeWith(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.on(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.registerWith(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
fun Disposable.track(owner: Any?) = RequestHelper.bindLifecycle(this, owner)
