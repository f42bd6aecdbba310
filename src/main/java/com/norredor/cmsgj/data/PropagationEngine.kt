/*
 * Models plant-propagation batches and their progress through four stages, inside an object that
 * holds no state. createTask builds a batch whose id combines the creation time and plant id, with
 * its counts clamped and a default note filled in. nextStage moves a stage forward by one step.
 * computeStats reduces a caller-supplied list of batches to totals and a survival percentage.
 */
package com.norredor.cmsgj.data

import kotlinx.serialization.Serializable

object PropagationEngine {

    @Serializable
    enum class Stage(val stepIndex: Int, val label: String) {
        CUTTING(1, "剪枝采条"),
        ROOTING(2, "诱发新根"),
        POTTING(3, "假植上盆"),
        SURVIVED(4, "独立成活")
    }

    enum class Method(val label: String, val tip: String) {
        WATER_ROOTING("水培生根", "每 3 天换清水，水位浸没底部 1-2 个芽节"),
        PERLITE_CUTTING("蛭石珍珠岩扦插", "保持基质微潮，套袋保湿留透气孔"),
        LAYERING("压条分株", "将带气生根藤蔓压入潮土，生根稳固后再剪离母株")
    }

    @Serializable
    enum class SyncState { PENDING, SYNCED }

    /** 单条繁育实体 */
    @Serializable
    data class PropagationTask(
        val id: String,
        val createdAt: Long,
        val plantId: String,
        val plantName: String,
        val methodLabel: String,
        val cuttingsCount: Int,
        val vineLengthCm: Int,
        val stage: Stage = Stage.CUTTING,
        val note: String = "",
        val syncState: SyncState = SyncState.PENDING,
        val syncReceiptId: String? = null,
        val syncedAt: Long? = null
    )

    fun createTask(
        entry: PlantFieldGuideData.Entry,
        method: Method,
        cuttingsCount: Int,
        vineLengthCm: Int,
        note: String = "",
        nowMs: Long = System.currentTimeMillis()
    ): PropagationTask {
        // Counts are clamped, so 0 cuttings becomes 1 and a 500 cm vine becomes 300. A blank or
        // whitespace-only note is replaced by the method's tip.
        return PropagationTask(
            id = "PROP-${nowMs}-${entry.id}",
            createdAt = nowMs,
            plantId = entry.id,
            plantName = entry.commonName,
            methodLabel = method.label,
            cuttingsCount = cuttingsCount.coerceIn(1, 20),
            vineLengthCm = vineLengthCm.coerceIn(5, 300),
            stage = Stage.CUTTING,
            note = note.trim().ifBlank { method.tip }
        )
    }

    fun nextStage(current: Stage): Stage = when (current) {
        Stage.CUTTING -> Stage.ROOTING
        Stage.ROOTING -> Stage.POTTING
        Stage.POTTING -> Stage.SURVIVED
        // SURVIVED is terminal, so repeated calls leave it unchanged.
        Stage.SURVIVED -> Stage.SURVIVED
    }

    data class WorkshopStats(
        val totalBatches: Int,
        val survivedBatches: Int,
        val activeBatches: Int,
        val survivalRatePercent: Int
    )

    fun computeStats(tasks: List<PropagationTask>): WorkshopStats {
        // An empty list returns all zeros, which also keeps the division below from running on
        // zero.
        if (tasks.isEmpty()) return WorkshopStats(0, 0, 0, 0)
        val survived = tasks.count { it.stage == Stage.SURVIVED }
        val active = tasks.size - survived
        // The result is truncated, not rounded: 2 survived out of 3 gives 66.67, stored as 66.
        val rate = (survived * 100f / tasks.size).toInt().coerceIn(0, 100)
        return WorkshopStats(
            totalBatches = tasks.size,
            survivedBatches = survived,
            activeBatches = active,
            survivalRatePercent = rate
        )
    }
}
