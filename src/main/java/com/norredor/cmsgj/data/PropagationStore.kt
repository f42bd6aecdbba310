/*
 * Keeps the user's propagation tasks and starred plant ids in memory as state flows, and persists
 * them across restarts. init must run first: it captures the application context and loads tasks
 * from a JSON file in app storage and stars from shared preferences. Every task mutation builds a
 * new list, publishes it to the flow and then rewrites the whole file. Star toggles go to shared
 * preferences instead. A tasks file that fails to load is moved to a .bad file that no save
 * overwrites. A failed save keeps only the in-memory change.
 */
package com.norredor.cmsgj.data

import android.content.Context
import android.content.SharedPreferences
import com.norredor.cmsgj.data.PropagationEngine.PropagationTask
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object PropagationStore {
    private const val PREFS = "jingui_propagation_store"
    private const val KEY_STARS = "starred_plant_ids"
    private const val FILE_NAME = "propagation_tasks.json"

    /**
     * Set by init. Every load, save and prefs call reads it, so nothing else may run before init.
     */
    private lateinit var appContext: Context
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val _tasks = MutableStateFlow<List<PropagationTask>>(emptyList())
    val tasks: StateFlow<List<PropagationTask>> = _tasks.asStateFlow()

    private val _starredIds = MutableStateFlow<Set<String>>(emptySet())
    val starredIds: StateFlow<Set<String>> = _starredIds.asStateFlow()

    fun init(context: Context) {
        appContext = context.applicationContext
        loadTasks()
        loadStars()
    }

    fun saveTask(task: PropagationTask) {
        // 新任务置顶，最多保留 80 条
        _tasks.value = (listOf(task) + _tasks.value.filterNot { it.id == task.id }).take(80)
        persistTasks()
    }

    fun advanceStage(taskId: String) {
        _tasks.value = _tasks.value.map {
            // Only the matching task moves on. PropagationEngine.nextStage decides what comes
            // after the current stage.
            if (it.id == taskId) it.copy(stage = PropagationEngine.nextStage(it.stage)) else it
        }
        persistTasks()
    }

    fun growVineLength(taskId: String, deltaCm: Int) {
        _tasks.value = _tasks.value.map {
            // The new length is clamped to 5..500 cm. For example, 490 + 30 becomes 500 and 10 −
            // 20 becomes 5.
            if (it.id == taskId) it.copy(vineLengthCm = (it.vineLengthCm + deltaCm).coerceIn(5, 500)) else it
        }
        persistTasks()
    }

    fun deleteTask(taskId: String) {
        _tasks.value = _tasks.value.filterNot { it.id == taskId }
        persistTasks()
    }

    fun updateNote(taskId: String, note: String) {
        _tasks.value = _tasks.value.map {
            if (it.id == taskId) it.copy(note = note.trim()) else it
        }
        persistTasks()
    }

    fun toggleStarPlant(plantId: String) {
        val next = _starredIds.value.toMutableSet()
        // add returns false when the id is already starred, so the same call either stars or
        // unstars it.
        if (!next.add(plantId)) next.remove(plantId)
        _starredIds.value = next
        // apply() writes in the background. The flow already holds the new set, so readers see the
        // change at once.
        prefs().edit().putStringSet(KEY_STARS, next).apply()
    }

    /** 标记任务已同步，并写入 receiptId 与同步时间 */
    fun markSynced(taskId: String, receiptId: String, syncedAt: Long) {
        _tasks.value = _tasks.value.map {
            if (it.id == taskId) {
                it.copy(
                    syncState = PropagationEngine.SyncState.SYNCED,
                    syncReceiptId = receiptId,
                    syncedAt = syncedAt
                )
            } else {
                it
            }
        }
        persistTasks()
    }

    private fun loadStars() {
        // The stored set is copied into a new set rather than exposed directly. A missing key
        // yields an empty set.
        _starredIds.value = prefs().getStringSet(KEY_STARS, emptySet())?.toSet() ?: emptySet()
    }

    private fun loadTasks() = runCatching {
        val file = File(appContext.filesDir, FILE_NAME)
        if (file.exists()) {
            // Unknown JSON keys are ignored. A parse error leaves the current list unchanged.
            _tasks.value = json.decodeFromString<List<PropagationTask>>(file.readText())
        }
    }.onFailure { File(appContext.filesDir, FILE_NAME).run { renameTo(File("$path.bad")) } }

    private fun persistTasks() = runCatching {
        val file = File(appContext.filesDir, FILE_NAME)
        // The whole list is rewritten on each change, not appended.
        file.writeText(json.encodeToString(_tasks.value))
    }

    private fun prefs(): SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
