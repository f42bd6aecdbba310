/*
 * Builds the Retrofit client for the CMS API on first use. The base URL is the system property
 * cms.api.url, by default port 8080 on this machine.
 */
package com.norredor.cmsgj.network

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiClient {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("cms.api.url", "http://127.0.0.1:8080/"))
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)
    }
}
