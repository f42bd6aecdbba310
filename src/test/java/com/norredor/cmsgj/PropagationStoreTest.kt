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

    @Before
    fun emptyStore() {
        // The store is one object for the whole test run; each test starts with no batches.
        PropagationStore.tasks.value.forEach { PropagationStore.deleteTask(it.id) }
    }

    /** Drops the in-memory batches as a new process would, keeps the file, and starts the store again. */
    private fun restart(): List<PropagationEngine.PropagationTask> {
        val file = File(app.filesDir, "propagation_tasks.json")
        val saved = file.readText()
        PropagationStore.tasks.value.forEach { PropagationStore.deleteTask(it.id) }
        file.writeText(saved)
        PropagationStore.init(app)
        return PropagationStore.tasks.value
    }

    private fun task(nowMs: Long) = PropagationEngine.createTask(pothos, Method.WATER_ROOTING, 3, 40, nowMs = nowMs)

    @Test
    fun createdBatchIsClampedAndSavedNewestFirst() {
        val created = PropagationEngine.createTask(pothos, Method.LAYERING, 0, 500, "  ", nowMs = 1000L)
        assertEquals("PROP-1000-${pothos.id}", created.id)
        assertEquals(pothos.commonName, created.plantName)
        assertEquals(listOf(1, 300), listOf(created.cuttingsCount, created.vineLengthCm))
        assertEquals(Method.LAYERING.tip, created.note)
        assertEquals(Stage.CUTTING, created.stage)

        PropagationStore.saveTask(created)
        PropagationStore.saveTask(task(2000L))
        PropagationStore.saveTask(created.copy(note = "again"))
        assertEquals(listOf(created.id, "PROP-2000-${pothos.id}"), PropagationStore.tasks.value.map { it.id })
        assertEquals(PropagationStore.tasks.value, restart())
    }

    @Test
    fun storeKeepsAtMostEightyBatches() {
        (1L..81L).forEach { PropagationStore.saveTask(task(it)) }
        val kept = restart()
        assertEquals(80, kept.size)
        assertEquals("PROP-81-${pothos.id}", kept.first().id)
        assertEquals("PROP-2-${pothos.id}", kept.last().id)
    }

    @Test
    fun batchChangesSurviveRestart() {
        val moved = task(1L).also { PropagationStore.saveTask(it) }.id
        val other = task(2L).also { PropagationStore.saveTask(it) }.id
        repeat(4) { PropagationStore.advanceStage(moved) }
        PropagationStore.growVineLength(moved, 470)
        PropagationStore.growVineLength(other, -100)
        PropagationStore.updateNote(moved, "  换到大盆 ")

        val byId = restart().associateBy { it.id }
        assertEquals(Stage.SURVIVED, byId.getValue(moved).stage)
        assertEquals(Stage.CUTTING, byId.getValue(other).stage)
        assertEquals(listOf(500, 5), listOf(byId.getValue(moved).vineLengthCm, byId.getValue(other).vineLengthCm))
        assertEquals("换到大盆", byId.getValue(moved).note)

        PropagationStore.deleteTask(moved)
        assertEquals(listOf(other), restart().map { it.id })
    }

    @Test
    fun markSyncedStoresReceiptAndTime() {
        val id = task(1L).also { PropagationStore.saveTask(it) }.id
        PropagationStore.markSynced(id, "R-42", 5000L)
        val synced = restart().single()
        assertEquals(PropagationEngine.SyncState.SYNCED, synced.syncState)
        assertEquals("R-42", synced.syncReceiptId)
        assertEquals(5000L, synced.syncedAt)
    }

    @Test
    fun starsToggleAndSurviveRestart() {
        PropagationStore.toggleStarPlant("plant_ivy")
        PropagationStore.toggleStarPlant("plant_monstera")
        PropagationStore.toggleStarPlant("plant_ivy")
        PropagationStore.init(app)
        assertEquals(setOf("plant_monstera"), PropagationStore.starredIds.value)
        val prefs = app.getSharedPreferences("jingui_propagation_store", Context.MODE_PRIVATE)
        assertEquals(setOf("plant_monstera"), prefs.getStringSet("starred_plant_ids", null))
    }

    @Test
    fun workshopStatsTruncateTheSurvivalRate() {
        assertEquals(PropagationEngine.WorkshopStats(0, 0, 0, 0), PropagationEngine.computeStats(emptyList()))
        val survived = task(1L).copy(stage = Stage.SURVIVED)
        val stats = PropagationEngine.computeStats(listOf(survived, survived, task(2L).copy(stage = Stage.POTTING)))
        assertEquals(PropagationEngine.WorkshopStats(3, 2, 1, 66), stats)
    }
}
