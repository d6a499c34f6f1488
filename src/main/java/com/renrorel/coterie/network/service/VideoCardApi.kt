/*
 * Declares two Retrofit video card endpoints, a parameterless GET returning a ParseVideoTip and a
 * POST that sends a ParseHtmlVideo and parses a ParseHtmlVideoResponse, each as a cold Observable
 * of Response.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.model.ParseHtmlVideo
import com.renrorel.coterie.model.ParseHtmlVideoResponse
import com.renrorel.coterie.model.ParseVideoTip
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface VideoCardApi {

    @GET("v3/videoCard/getTip")
    fun fetchVideoTip() : Observable<Response<ParseVideoTip>>

    @POST("v3/videoCard/analysis")
    fun analyzeVideo(@Body request: ParseHtmlVideo) : Observable<Response<ParseHtmlVideoResponse>>
}
