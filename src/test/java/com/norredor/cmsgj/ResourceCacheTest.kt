/*
 * Robolectric boots JinguiApp from the manifest, and its onCreate starts a refresh against a
 * MockWebServer on the port of cms.api.url. The tests poll the cache files until a refresh has
 * written them, then compare ResourceCache's lists with the files. The companion's two fields
 * change what the server answers and are reset after each test.
 */
package com.norredor.cmsgj

import com.norredor.cmsgj.data.PlantFieldGuideData
import com.norredor.cmsgj.data.ResourceCache
import com.norredor.cmsgj.model.CategoryNode
import com.norredor.cmsgj.model.DataResource
import java.io.File
import java.net.InetAddress
import java.net.URI
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app, booted from the manifest, refreshes its CMS cache from a local server at cms.api.url. */
@RunWith(RobolectricTestRunner::class)
class ResourceCacheTest {
    companion object {
        private val server = MockWebServer()
        /**
         * Volatile because the dispatcher reads these on the server's threads while the test
         * thread sets them.
         */
        @Volatile var categoriesFail = false
        @Volatile var resourceIds = listOf("r1", "r2", "r3", "r4")

        private fun envelope(items: String) = MockResponse().setBody("""{"data":{"data":[$items]}}""")

        @BeforeClass @JvmStatic
        fun startServer() {
            server.dispatcher = object : Dispatcher() {
                // request.path includes the query, so only an empty categoryId matches exactly,
                // and any other path gets 404. c3 has no name and decodes to the empty default.
                override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                    "/category/list" -> if (categoriesFail) MockResponse().setResponseCode(500)
                        else envelope("""{"id":"c1","name":"藤本"},{"id":"c2","name":"水培"},{"id":"c3"}""")
                    "/resource/list?categoryId=" -> envelope(resourceIds.joinToString(",") { """{"id":"$it"}""" })
                    else -> MockResponse().setResponseCode(404)
                }
            }
            // The port comes from cms.api.url, so that property must be set, with a port, before
            // this class runs.
            server.start(InetAddress.getByName("127.0.0.1"), URI(System.getProperty("cms.api.url")).port)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.shutdown()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val plantIds = PlantFieldGuideData.entries.map { it.id }
    private fun cachedCategories() = Json.decodeFromString<List<CategoryNode>>(File(app.filesDir, "cache_categories.json").readText())
    private fun cachedResources() = Json.decodeFromString<List<DataResource>>(File(app.filesDir, "cache_resources.json").readText())

    @After
    fun serveDefaults() {
        categoriesFail = false
        resourceIds = listOf("r1", "r2", "r3", "r4")
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // A missing or half-written cache file throws while it is read or decoded, and that counts
        // as false. After 10 s, check throws and fails the test.
        while (!runCatching(condition).getOrDefault(false)) check(System.currentTimeMillis() < end).also { Thread.sleep(20) }
    }

    /** Waits for the refresh that the app's start runs to write both cache files, then checks the lists. */
    private fun startRefresh() {
        waitFor { cachedResources().isNotEmpty() }
        // The plants land at index 2 among categories (c1, c2, plants, c3) and at index 3 among
        // resources (r1, r2, r3, plants, r4).
        assertEquals(listOf("c1", "c2") + plantIds + "c3", ResourceCache.categories.value.map { it.id })
        assertEquals(listOf("r1", "r2", "r3") + plantIds + "r4", ResourceCache.resources.value.map { it.id })
        assertEquals(ResourceCache.categories.value, cachedCategories())
        assertEquals(ResourceCache.resources.value, cachedResources())
    }

    @Test
    fun startRefreshFillsCacheWithPlantsInserted() {
        assertTrue(app is JinguiApp)
        startRefresh()
        assertEquals(listOf("藤本", "水培", "绿萝"), ResourceCache.categories.value.take(3).map { it.name })
    }

    @Test
    fun restartPublishesCachedListsWithEachPlantOnce() {
        startRefresh()
        // init republishes from cache files that already hold the plants, and the same asserts
        // show each plant once, in the same places.
        ResourceCache.init(app)
        startRefresh()
    }

    @Test
    fun failedCategoryFetchKeepsCacheAndResourcesStillRefresh() {
        startRefresh()
        val categoriesBefore = cachedCategories()
        // The 500 makes the category call an error, so the categories stay as they were in memory
        // and on disk. Resources still refresh.
        categoriesFail = true
        resourceIds = listOf("r1", "r5")
        ResourceCache.refresh()
        // With only two resources, index 3 is past the end, so the plants go last.
        waitFor { cachedResources().map { it.id } == listOf("r1", "r5") + plantIds }
        assertEquals(categoriesBefore, ResourceCache.categories.value)
        assertEquals(categoriesBefore, cachedCategories())
    }
}
