package com.renrorel.coterie.extension

import com.renrorel.coterie.network.RequestHelper
import io.reactivex.Observable
import retrofit2.Response

/** A request's raw responses, made off the main thread and delivered on it; the caller reads them. */
fun <T> Observable<Response<T>>.handleResponse(): Observable<Response<T>> = compose(RequestHelper.IoMain())
