/*
 * Builds Retrofit instances that share one OkHttp client and one Moshi instance set up for
 * JSON:API resources. The base URL and client are fixed when the object first loads, though
 * callers may pass their own to createRetrofit. Every call is adapted to an RxJava observable that
 * runs on the io scheduler.
 */
package com.talnemex.tv5.cattani.api

import com.talnemex.curllog.CurlLoggerInterceptor
import com.talnemex.tv5.app.TvApplication
import com.talnemex.tv5.cattani.R
import com.squareup.moshi.Moshi
import moe.banana.jsonapi2.JsonApiConverterFactory
import moe.banana.jsonapi2.ResourceAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import rx.schedulers.Schedulers

object RetrofitApi {
    /**
     * Read once from the app's string resources when the object is first used, so the
     * TvApplication instance must already exist by then.
     */
    private var baseUrl: String = TvApplication.getInstance().getString(R.string.server_url)
    /**
     * Application interceptors run in the order they are added, so CurlLoggerInterceptor receives
     * each request before AuthInterceptor handles it.
     */
    private var client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(CurlLoggerInterceptor("cURL"))
            .addInterceptor(AuthInterceptor())
            .build()

    private val moshi: Moshi = Moshi.Builder()
            .add(ResourceAdapterFactory.builder().build())
            .build()

    // appendToRetrofit runs on the builder before the converters and call adapter are added
    fun createRetrofit(serverUrl: String = baseUrl, client: OkHttpClient = this.client, appendToRetrofit: Retrofit.Builder.() -> Unit = {}): Retrofit =
            Retrofit.Builder()
                    .baseUrl(serverUrl)
                    .apply { appendToRetrofit(this) }
                    .addConverterFactory(JsonApiConverterFactory.create(moshi))
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .client(client)
                    .build()
}
