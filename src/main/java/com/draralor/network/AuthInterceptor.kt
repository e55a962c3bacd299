/*
 * OkHttp interceptor that adds a Bearer Authorization header, built from Config.token, to each
 * request passing through it.
 */
package com.draralor.network

import com.draralor.app.Config
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val request = originalRequest.newBuilder()
                .header("Authorization", "Bearer ${Config.token}")
                .build()

        return chain.proceed(request)

    }
}
