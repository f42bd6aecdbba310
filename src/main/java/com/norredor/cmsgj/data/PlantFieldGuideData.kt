/* The field guide of the vining house plants that the workshop propagates. */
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
