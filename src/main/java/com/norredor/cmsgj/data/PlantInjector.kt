/*
 * Mixes the field-guide plants into the CMS lists that ResourceCache holds. Each entry becomes an
 * item of the list's type and all of them are inserted at the given index, or at the end of a
 * shorter list. Items already carrying a field-guide id are dropped first, so a list that was
 * injected before, such as one read back from the cache file, still shows each plant once.
 */
package com.norredor.cmsgj.data

import com.norredor.cmsgj.model.CategoryNode
import com.norredor.cmsgj.model.DataResource

object PlantInjector {

    @JvmName("injectCategories")
    fun injectPlants(list: List<CategoryNode>, index: Int): List<CategoryNode> =
        insert(list, index, PlantFieldGuideData.entries.map { CategoryNode(it.id, it.commonName) }) { it.id }

    fun injectPlants(list: List<DataResource>, index: Int): List<DataResource> =
        insert(list, index, PlantFieldGuideData.entries.map { DataResource(it.id, it.commonName) }) { it.id }

    private fun <T> insert(list: List<T>, index: Int, plants: List<T>, idOf: (T) -> String): List<T> {
        val plantIds = PlantFieldGuideData.entries.map { it.id }.toSet()
        val rest = list.filterNot { idOf(it) in plantIds }
        return rest.take(index) + plants + rest.drop(index)
    }
}
