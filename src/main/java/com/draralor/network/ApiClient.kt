/*
 * Builds, on first use, the one ApiService that the app and the tests share: each request passes
 * through AuthInterceptor, bodies convert as plain text or JSON, and calls return RxJava 2 types.
 */
package com.draralor.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ApiClient {
    /**
     * The backend's address. It is read once, when apiService is first used, so a test or the
     * start can point it elsewhere before that.
     */
    var baseUrl = "http://localhost:8000/api/"

    /**
     * The scalars converter comes first so that String and Int parts go out as plain text; Gson
     * reads the JSON answers.
     */
    val apiService: ApiService by lazy {
        // Retrofit tries converter factories in the order they were added and takes the first that
        // accepts a type, so this order decides which factory handles strings.
        Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor()).build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService::class.java)
    }
}
