package com.renrorel.coterie.network

import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.renrorel.coterie.model.Error
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.CompletableTransformer
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.MaybeTransformer
import io.reactivex.Observable
import io.reactivex.ObservableOperator
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher
import retrofit2.HttpException
import retrofit2.Response

/**
 * Shared plumbing of the network calls. A request is first put on its threads (subscribe on
 * Schedulers.io(), observe on the main thread) by one of the scheduling helpers, then unwrapped by
 * one of the response transformers: a 2xx Response gives its body (an empty body, as for Void,
 * completes without an item); any other Response fails with a ServerThrowable carrying the
 * server's error body. The subscription is then tied to its screen or view model by one of the
 * binding helpers.
 */
object RequestHelper {

    private val gson = Gson()

    /** Puts a stream of any RxJava type on Schedulers.io(), delivering on the main thread. */
    class IoMain<T> : ObservableTransformer<T, T>, FlowableTransformer<T, T>, SingleTransformer<T, T>,
        MaybeTransformer<T, T>, CompletableTransformer {
        override fun apply(upstream: Observable<T>): ObservableSource<T> =
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

        override fun apply(upstream: Flowable<T>): Publisher<T> =
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

        override fun apply(upstream: Single<T>): SingleSource<T> =
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

        override fun apply(upstream: Maybe<T>): MaybeSource<T> =
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

        override fun apply(upstream: Completable): CompletableSource =
            upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    // ---- scheduling: the stream keeps its type

    fun <T> applySchedulers() = IoMain<T>()
    fun <T> applySchedulers(source: Observable<T>): Observable<T> = source.compose(IoMain())
    fun <T> applySchedulers(source: Flowable<T>): Flowable<T> = source.compose(IoMain())
    fun <T> schedulers() = IoMain<T>()
    fun <T> defaultScheduler() = IoMain<T>()
    fun <T> requestScheduler() = IoMain<T>()
    fun <T> schedulerTransformer() = IoMain<T>()
    /** Work on io that stays there: the editor stores what it built, then moves to the main thread itself. */
    class Io<T> : ObservableTransformer<T, T> {
        override fun apply(upstream: Observable<T>): ObservableSource<T> = upstream.subscribeOn(Schedulers.io())
    }

    fun <T> observableTransformer() = Io<T>()
    fun <T> singleTransformer() = IoMain<T>()
    fun <T> uploadScheduler() = Io<T>()
    fun <T> defaultTransformer() = IoMain<T>()
    fun <T> handleEmptyResponse() = IoMain<T>()
    fun <T> delayTransformer() = IoMain<T>()
    fun <T> delayOf() = IoMain<T>()
    fun <T> retryDefault() = IoMain<T>()
    fun <T> c() = IoMain<T>()
    fun <T> ioMain() = IoMain<T>()
    fun <T> ioMain(source: Observable<T>): Observable<T> = source.compose(IoMain())

    fun <T> compute(source: Observable<T>): Observable<T> = source.compose(IoMain())
    fun <T> compat(source: Observable<T>): Observable<T> = source.compose(IoMain())
    fun <T> wrap(source: Observable<T>): Observable<T> = source.compose(IoMain())
    fun <T> handle(source: Observable<T>): Observable<T> = source.compose(IoMain())
    fun <T> handleResponse(source: Observable<T>): Observable<T> = source.compose(IoMain())
    fun <T> prepare(source: Observable<T>): Observable<T> = source.compose(IoMain())
    fun <T : Any> request(source: Observable<Response<T>>): Observable<Response<T>> = source.compose(IoMain())
    fun <T> processRequest(source: Observable<T>): Observable<T> = source.compose(IoMain())
    fun <T> transform(source: Observable<T>): Observable<T> = source.compose(IoMain())
    fun <T> schedule(source: Observable<T>): Observable<T> = source.compose(IoMain())

    // ---- response transformers: Response<T> to T

    /**
     * Unwraps each Response. [identifier] names the space the call belongs to (it goes to the
     * log with a failure); a ServerThrowable's message is shown as a toast when [showToast].
     */
    fun <T : Any> response(identifier: String? = null, showToast: Boolean = false): ObservableTransformer<Response<T>, T> =
        ObservableTransformer { upstream ->
            upstream.flatMap { toBody(it) }
                .doOnError { e ->
                    LogUtils.log("RequestHelper", "request failed, space=$identifier: $e")
                    if (showToast && e is ServerThrowable) ToastUtils.show(e.error.error.message)
                }
        }

    /** The body of a 2xx [response]; an empty body gives no item, any other status a ServerThrowable. */
    fun <T : Any> toBody(response: Response<T>): Observable<T> {
        if (response.isSuccessful) {
            val body = response.body()
            return if (body == null) Observable.empty() else Observable.just(body)
        }
        val error = try {
            response.errorBody()?.string()?.let { gson.fromJson(it, Error::class.java) }
        } catch (e: Exception) {
            null
        }
        return Observable.error(if (error?.error != null) ServerThrowable(error) else HttpException(response))
    }

    fun <T : Any> transformer(
        identifier: String? = null, checkSpace: Boolean = true, showToast: Boolean = false,
        needShowToast: Boolean = showToast, showLoading: Boolean = false, cancelable: Boolean = true,
        local: Boolean = false, silent: Boolean = true, handleError: Boolean = true
    ) = response<T>(identifier, needShowToast || !silent && !local)

    fun <T : Any> applyIfNeeded(identifier: String? = null, allowEmpty: Boolean = false) = response<T>(identifier)
    fun <T : Any> applyToast(identifier: String? = null) = response<T>(identifier, true)
    fun <T : Any> applyErrorHandler() = response<T>()
    fun <T : Any> handleResponse(showError: Boolean = false, showLoading: Boolean = false) = response<T>(null, showError)
    fun <T : Any> options(identifier: String? = null) = response<T>(identifier, true)

    /** The operator form of [response], for Observable.lift; [dealErrorWithSelf] callers show their own errors. */
    fun <T : Any> liftHandleResult(dealErrorWithSelf: Boolean = false) = ObservableOperator<T, Response<T>> { down ->
        object : Observer<Response<T>> {
            private var upstream: Disposable? = null
            private var done = false
            override fun onSubscribe(d: Disposable) {
                upstream = d
                down.onSubscribe(d)
            }
            override fun onNext(t: Response<T>) {
                if (done) return
                toBody(t).subscribe({ down.onNext(it) }, { upstream?.dispose(); onError(it) })
            }
            override fun onError(e: Throwable) {
                if (done) return
                done = true
                if (!dealErrorWithSelf && e is ServerThrowable) ToastUtils.show(e.error.error.message)
                down.onError(e)
            }
            override fun onComplete() {
                if (done) return
                done = true
                down.onComplete()
            }
        }
    }
    fun <T : Any> handleError(identifier: String, checkSpace: Boolean = true, showToast: Boolean = true) = response<T>(identifier, showToast)
    fun <T : Any> handleErrors(identifier: String) = response<T>(identifier, true)
    fun <T : Any> handleResult(identifier: String, showToast: Boolean = true) = response<T>(identifier, showToast)
    fun <T : Any> handleSpaceError(identifier: String) = response<T>(identifier, true)
    fun <T : Any> checkSpaceState(identifier: String, checkSpace: Boolean = true, showToast: Boolean = true) = response<T>(identifier, showToast)
    fun <T : Any> responseTransformer(identifier: String? = null) = response<T>(identifier, true)
    fun <T : Any> requestTransformer(identifier: String) = response<T>(identifier, true)
    fun <T : Any> loadingTransformer(identifier: String, checkSpace: Boolean = true, showToast: Boolean = true) = response<T>(identifier, showToast)
    fun <T : Any> loadingTransform(identifier: String) = response<T>(identifier, true)
    fun <T : Any> coterieErrorTransformer(identifier: String, checkSpace: Boolean = true, showToast: Boolean = true) = response<T>(identifier, showToast)
    fun <T : Any> coterieTransformer(identifier: String, checkSpace: Boolean = true, showToast: Boolean = true) = response<T>(identifier, showToast)
    fun <T : Any> retryOf(identifier: String) = response<T>(identifier, true)
    fun <T : Any> composer(identifier: String) = response<T>(identifier, true)
    fun <T : Any> getSpace(identifier: String) = response<T>(identifier, true)
    fun <T : Any> sign(identifier: String) = response<T>(identifier, true)
    fun <T : Any> a(identifier: String, refresh: Boolean = false) = response<T>(identifier)

    // ---- binding: the subscription ends with its owner

    /**
     * Disposes [disposable] when [owner] ends: a BaseViewModel2 when it is cleared, a
     * LifecycleOwner (activity, fragment) when it is destroyed.
     */
    fun bindLifecycle(disposable: Disposable?, owner: Any?) {
        disposable ?: return
        when (owner) {
            is BaseViewModel2 -> owner.addDisposable(disposable)
            is LifecycleOwner -> {
                val observer = RxLifeCycleObserver.obtainObserver(owner.javaClass, owner.hashCode().toString())
                observer.addDisposable(disposable)
                owner.lifecycle.addObserver(observer)
            }
            else -> LogUtils.log("RequestHelper", "no lifecycle to bind to: $owner")
        }
    }

    fun addDisposable(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
    fun bind(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
    fun addTo(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
    fun execute(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
    fun bindToActivity(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
    fun bindToLifecycle(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
    fun bindTo(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
    fun track(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
    fun attach(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
    fun subscribe(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
    fun send(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
    fun a(disposable: Disposable?, owner: Any?) = bindLifecycle(disposable, owner)
}
