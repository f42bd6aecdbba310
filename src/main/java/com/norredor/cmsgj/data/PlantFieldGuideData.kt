/*
 * The field guide of plants that the workshop propagates: vining house plants that root from
 * cuttings, in water or by layering. PropagationEngine builds batches from its entries and
 * PlantInjector mixes them into the cached CMS lists.
 */
package com.norredor.cmsgj.data

object PlantFieldGuideData {

    data class Entry(val id: String, val commonName: String)

    val entries: List<Entry> = listOf(
        Entry("plant_pothos", "绿萝"),
        Entry("plant_monstera", "龟背竹"),
        Entry("plant_ivy", "常春藤"),
        Entry("plant_philodendron", "心叶蔓绿绒")
    )
}
