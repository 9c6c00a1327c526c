/*
 * Keeps one lazily built Retrofit client for the current base URL and creates ApiService proxies
 * from it. setBaseUrl drops the cached client so that the next getApiService builds one for the
 * new URL.
 */
package com.syleno.blesdk.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkInstance {

    private const val DEFAULT_BASE_URL = "https://fleet.vendor.example/fleetmobilev2/src/jsonrpc/index.php/"
    private var instance: Retrofit? = null

    internal var BASE_URL: String = DEFAULT_BASE_URL
        private set

    private val sLock = Any()

    /**
     * Passing null restores the default URL.
     */
    fun setBaseUrl(customerUrl: String?) {
        instance = null
        if (customerUrl != null) {
            BASE_URL = customerUrl
        } else {
            BASE_URL = DEFAULT_BASE_URL
        }
    }

    fun getApiService(): ApiService {
        return getInstance().create(ApiService::class.java)
    }

    private fun getInstance(): Retrofit {
        synchronized(sLock) {
            // A client is built only after the cache has been cleared, so it keeps the URL that
            // was set when it was built.
            if (instance == null) {
                instance = Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .client(provideOkHttpClient())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
            }
            return instance!!
        }
    }

    fun provideOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().build()
    }
}
