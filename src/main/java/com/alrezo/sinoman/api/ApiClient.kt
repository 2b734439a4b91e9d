/*
 * Builds one shared Retrofit-backed ApiService. Every request it makes passes through an OkHttp
 * client that adds a JSON Accept header and, when one is stored, a bearer token. Gson, the HTTP
 * client, Retrofit and the service are lazy and chained. The first read of apiService creates each
 * of them in turn, and later reads reuse the same instances.
 */
package com.alrezo.sinoman.api

import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val BASE_URL = "https://app-server.example/api/"

    
    // Lazy initialization untuk semua komponen
    private val gson by lazy {
        GsonBuilder().setLenient().create()
    }

    private val httpClient by lazy {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // Level NONE makes this interceptor log nothing, even though it is still installed
            // after the auth interceptor.
            level = HttpLoggingInterceptor.Level.NONE
        }

        // Menambahkan header Accept dan Bearer token (jika ada) ke setiap request
        val authInterceptor = Interceptor { chain ->
            val request = chain.request()
            // The token is read on every request, so a token saved or cleared in TokenManager
            // takes effect on the next call. Before TokenManager.init it is null and no
            // Authorization header is added.
            val token = TokenManager.getToken()

            val newRequest = request.newBuilder()
                .addHeader("Accept", "application/json")
                .apply {
                    token?.takeIf { it.isNotEmpty() }?.let {
                        addHeader("Authorization", "Bearer $it")
                    }
                }
                .build()
            chain.proceed(newRequest)
        }

        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The base URL is read once, when retrofit is first built, so setting the property afterwards
     * changes nothing.
     */
    private val retrofit by lazy {
        Retrofit.Builder()
            // The JVM system property sinoman.api.baseUrl, when set, replaces BASE_URL (for tests).
            .baseUrl(System.getProperty("sinoman.api.baseUrl") ?: BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    val apiService: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }
}
