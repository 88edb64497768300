/*
 * OkHttp interceptor that adds the user's access token to each outgoing request URL as the
 * access_token query parameter.
 */
package com.talnemex.tv5.cattani.api

import com.talnemex.tv5.cattani.auth.UserAuthProvider
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        val url = chain.request().url().newBuilder()
        val user = UserAuthProvider.getInstance()

        // setQueryParameter replaces any access_token already in the URL, and the token lookup
        // runs once per request.
        val modifiedRequest = request.url(url.setQueryParameter("access_token", user.getTokenAndRefreshIfNeeded()).build())
                .build()
        return chain.proceed(modifiedRequest)
    }
}
