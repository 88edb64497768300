/*
 * Holds the shared Retrofit service instances: content and favorites use the default Retrofit
 * setup, while the EPG service targets the host from the current config.
 */
package com.talnemex.tv5.cattani.api

import com.talnemex.tv5.cattani.ConfigManager
import okhttp3.HttpUrl

/**
 * Api entry point
 */
object Api {

    private var epgRetrofit = RetrofitApi.createRetrofit(ConfigManager.getInstance().config.epgHost)

    val contentApi = RetrofitApi.createRetrofit().create(ContentApiInterface::class.java)
    val favoritesApi = RetrofitApi.createRetrofit().create(FavoritesApiInterface::class.java)

    // Recreated whenever the configured EPG host changes
    var epgApi: EpgApiInterface = epgRetrofit.create(EpgApiInterface::class.java)
        get() {
            val newBaseUrl = ConfigManager.getInstance().config.epgHost
            // Only the host is compared, so a change of scheme, port or path alone keeps the old
            // instance.
            if (epgRetrofit.baseUrl().host() != HttpUrl.parse(newBaseUrl)?.host()) {
                epgRetrofit = RetrofitApi.createRetrofit(newBaseUrl)
                field = epgRetrofit.create(EpgApiInterface::class.java)
            }
            return field
        }
        private set
}
