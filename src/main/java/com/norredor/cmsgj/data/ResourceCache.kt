/*
 * Caches category and resource lists in state flows, backed by JSON files in app storage. init
 * loads any saved files at once on the caller's thread. refresh then fetches both lists from the
 * API on an IO coroutine, one after the other. Each list, whether loaded from disk or received, is
 * passed through PlantInjector.injectPlants before it is published and saved. Because the file
 * holds the injected list, a later load injects it a second time.
 */
package com.norredor.cmsgj.data

import android.content.Context
import com.norredor.cmsgj.model.CategoryNode
import com.norredor.cmsgj.model.DataResource
import com.norredor.cmsgj.network.ApiClient
import com.norredor.cmsgj.network.ApiResult
import com.norredor.cmsgj.network.safeApiCall
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object ResourceCache {
    private const val CATEGORIES_FILE = "cache_categories.json"
    private const val RESOURCES_FILE = "cache_resources.json"
    /**
     * coerceInputValues lets mismatched or null JSON values fall back to property defaults instead
     * of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope for later refreshes.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _categories = MutableStateFlow<List<CategoryNode>>(emptyList())
    val categories: StateFlow<List<CategoryNode>> = _categories.asStateFlow()

    private val _resources = MutableStateFlow<List<DataResource>>(emptyList())
    val resources: StateFlow<List<DataResource>> = _resources.asStateFlow()

    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
        load()
    }

    private fun load() {
        // Both files are read inside one runCatching. A decode error in the categories file
        // therefore also skips loading resources.
        runCatching {
            val catFile = File(appContext.filesDir, CATEGORIES_FILE)
            if (catFile.exists()) {
                val cats: List<CategoryNode> = json.decodeFromString(catFile.readText())
                _categories.value = PlantInjector.injectPlants(cats, 2)
            }
            val resFile = File(appContext.filesDir, RESOURCES_FILE)
            if (resFile.exists()) {
                val res: List<DataResource> = json.decodeFromString(resFile.readText())
                _resources.value = PlantInjector.injectPlants(res, 3)
            }
        }
    }

    private inline fun <reified T> persist(name: String, value: T) = runCatching {
        File(appContext.filesDir, name).writeText(json.encodeToString(value))
    }

    fun refresh() {
        ioScope.launch {
            // Categories are fetched first and resources only after this call completes. A
            // non-success result leaves the cached value and file untouched.
            when (val result = safeApiCall { ApiClient.apiService.getCategoryList() }) {
                is ApiResult.Success -> {
                    // The payload is nested twice. If any level is null, nothing is published or
                    // saved.
                    result.data.data?.data?.let { received ->
                        val injected = PlantInjector.injectPlants(received, 2)
                        _categories.value = injected
                        persist(CATEGORIES_FILE, injected)
                    }
                }
                else -> {}
            }
            // This fetch runs even if the category request failed.
            when (val result = safeApiCall { ApiClient.apiService.getResourceList("") }) {
                is ApiResult.Success -> {
                    result.data.data?.data?.let { received ->
                        val injected = PlantInjector.injectPlants(received, 3)
                        _resources.value = injected
                        persist(RESOURCES_FILE, injected)
                    }
                }
                else -> {}
            }
        }
    }
}
