/*
 * Tests PropagationStore and PropagationEngine. Each store test saves batches through the store,
 * then calls restart() to drop them from memory and reload propagation_tasks.json through init, so
 * the asserts see only what was written to disk. Stars are checked in SharedPreferences as well as
 * after a reload. The stats are computed straight from lists.
 */
package com.norredor.cmsgj

import android.content.Context
import com.norredor.cmsgj.data.PlantFieldGuideData
import com.norredor.cmsgj.data.PropagationEngine
import com.norredor.cmsgj.data.PropagationEngine.Method
import com.norredor.cmsgj.data.PropagationEngine.Stage
import com.norredor.cmsgj.data.PropagationStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PropagationStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pothos = PlantFieldGuideData.entries.first()

    // The store is one object for the whole run: each test starts with no batches.
    @Before
    fun emptyStore() = PropagationStore.tasks.value.forEach { PropagationStore.deleteTask(it.id) }

    /** Drops the batches in memory as a new process would, keeps the file and starts the store again. */
    private fun restart(edit: (String) -> String = { it }): List<PropagationEngine.PropagationTask> {
        // The file is read before emptyStore because deleteTask writes the file too, as the last
        // test here shows. The text is then written back before init loads it, and edit lets a
        // test damage it first.
        val file = File(app.filesDir, "propagation_tasks.json")
        val saved = edit(file.readText())
        emptyStore()
        file.writeText(saved)
        PropagationStore.init(app)
        return PropagationStore.tasks.value
    }

    /**
     * Three cuttings of 40 cm by water rooting. nowMs sets the id, as PROP-<nowMs>-plant_pothos.
     */
    private fun task(nowMs: Long) = PropagationEngine.createTask(pothos, Method.WATER_ROOTING, 3, 40, nowMs = nowMs)

    @Test
    fun createdBatchIsClampedAndSavedNewestFirst() {
        // Zero cuttings is raised to 1, 500 cm is lowered to 300, and a blank note becomes the
        // method's tip.
        val created = PropagationEngine.createTask(pothos, Method.LAYERING, 0, 500, "  ", nowMs = 1000L)
        assertEquals(listOf("PROP-1000-${pothos.id}", Method.LAYERING.tip), listOf(created.id, created.note))
        assertEquals(listOf(1, 300), listOf(created.cuttingsCount, created.vineLengthCm))
        PropagationStore.saveTask(created)
        PropagationStore.saveTask(task(2000L))
        // Saving an id that is already stored replaces that batch and moves it to the front,
        // rather than adding a second one.
        PropagationStore.saveTask(created.copy(note = "again"))
        assertEquals(listOf(created.id, "PROP-2000-${pothos.id}"), restart().map { it.id })

        (1L..81L).forEach { PropagationStore.saveTask(task(it)) }
        assertEquals(List(80) { "PROP-${81 - it}-${pothos.id}" }, restart().map { it.id })
    }

    @Test
    fun batchChangesSurviveRestart() {
        val moved = task(1L).also { PropagationStore.saveTask(it) }.id
        val other = task(2L).also { PropagationStore.saveTask(it) }.id
        repeat(4) { PropagationStore.advanceStage(moved) }
        // 40 + 470 is capped at 500 here, while createTask capped at 300. For the other batch, 40
        // − 100 is raised to 5.
        PropagationStore.growVineLength(moved, 470)
        PropagationStore.growVineLength(other, -100)
        PropagationStore.updateNote(moved, "  换到大盆 ")
        PropagationStore.markSynced(other, "R-42", 5000L)

        // Newest first, so b is the batch saved second (other) and a is moved. Four advances took
        // moved from CUTTING to SURVIVED.
        val (b, a) = restart()
        assertEquals(listOf(Stage.SURVIVED, Stage.CUTTING), listOf(a.stage, b.stage))
        assertEquals(listOf(500, 5), listOf(a.vineLengthCm, b.vineLengthCm))
        assertEquals(listOf("换到大盆", Method.WATER_ROOTING.tip), listOf(a.note, b.note))
        assertEquals(listOf(PropagationEngine.SyncState.SYNCED, "R-42", 5000L), listOf(b.syncState, b.syncReceiptId, b.syncedAt))

        PropagationStore.deleteTask(moved)
        assertEquals(listOf(other), restart().map { it.id })
    }

    @Test
    fun unreadableFileIsKeptAside() {
        PropagationStore.saveTask(task(1L))
        // Dropping the last character leaves the JSON unreadable. After the next save, its text is
        // found in propagation_tasks.json.bad.
        restart { it.dropLast(1) }
        PropagationStore.saveTask(task(2L))
        assertEquals(true, File(app.filesDir, "propagation_tasks.json.bad").readText().contains("PROP-1-"))
    }

    @Test
    fun starsToggleAndSurviveRestart() {
        // Ivy is toggled twice and so is unstarred again, which leaves only monstera.
        listOf("plant_ivy", "plant_monstera", "plant_ivy").forEach(PropagationStore::toggleStarPlant)
        val prefs = app.getSharedPreferences("jingui_propagation_store", Context.MODE_PRIVATE)
        assertEquals(setOf("plant_monstera"), prefs.getStringSet("starred_plant_ids", null))
        PropagationStore.init(app)
        assertEquals(setOf("plant_monstera"), PropagationStore.starredIds.value)
    }

    @Test
    fun workshopStatsTruncateTheSurvivalRate() {
        // An empty list gives all zeros rather than failing on a division.
        assertEquals(PropagationEngine.WorkshopStats(0, 0, 0, 0), PropagationEngine.computeStats(emptyList()))
        val survived = task(1L).copy(stage = Stage.SURVIVED)
        val stats = PropagationEngine.computeStats(listOf(survived, survived, task(2L)))
        // Two of three batches survived: 2/3 is 66.67%, which is truncated to 66.
        assertEquals(PropagationEngine.WorkshopStats(3, 2, 1, 66), stats)
    }
}
