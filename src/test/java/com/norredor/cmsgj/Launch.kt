/*
 * A Robolectric run that carries the app's files from one run to the next. The shadow copies
 * target/jingui-device into filesDir as the app starts and notes the boot time. The test then
 * waits for a newer cache_resources.json, prints the four lists and copies filesDir back.
 */
package com.norredor.cmsgj

import android.app.Application
import com.norredor.cmsgj.data.PropagationStore
import com.norredor.cmsgj.data.ResourceCache
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/** The host: boots the app, waits for its refresh (5 s at most) and prints what it holds. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Launch.DeviceStorage::class])
class Launch {
    @Implements(Application::class)
    class DeviceStorage : ShadowApplication() {
        @RealObject private lateinit var app: Application

        // Keeps the app's files in target/jingui-device between launches, as a device would: they
        // are back before JinguiApp.onCreate, after super.onCreate(), loads the stores.
        @Implementation
        protected fun onCreate() {
            // listFiles gives null while the folder does not exist yet, as on a first run, and
            // then nothing is copied. copyTo does not keep file times, so setLastModified restores
            // them, and a cache file from an earlier run stays older than bootedAt.
            device.listFiles()?.forEach { it.copyTo(File(app.filesDir, it.name), true).setLastModified(it.lastModified()) }
            // Rounded down to the whole second, so 12345 ms becomes 12000. A cache written in that
            // same second still counts where file times are kept only to whole seconds.
            bootedAt = System.currentTimeMillis() / 1000 * 1000
        }
    }

    companion object {
        val device = File("target/jingui-device")
        var bootedAt = 0L
    }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val refreshed = File(app.filesDir, "cache_resources.json")
        val end = System.currentTimeMillis() + 5_000
        // A missing file has lastModified 0, so the loop waits for it too. After 5 s it goes on
        // and prints whatever the stores loaded.
        while (refreshed.lastModified() < bootedAt && System.currentTimeMillis() < end) Thread.sleep(50)
        println("categories: " + ResourceCache.categories.value.joinToString { "${it.name} (${it.id})" })
        println("resources: " + ResourceCache.resources.value.joinToString { "${it.title} (${it.id})" })
        println("batches: " + PropagationStore.tasks.value.joinToString { "${it.plantName} ${it.stage.label} (${it.id})" })
        println("starred plants: " + PropagationStore.starredIds.value.joinToString())
        device.mkdirs()
        app.filesDir.listFiles()?.forEach { it.copyTo(File(device, it.name), true) }
    }
}
