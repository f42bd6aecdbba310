/*
 * Inserts the field-guide plants, as items of the list's type, at the given index of a CMS list (at
 * its end when shorter). Plants already in the list, as in a cache file, are dropped first.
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
        val plantIds = plants.map(idOf).toSet()
        val rest = list.filterNot { idOf(it) in plantIds }
        return rest.take(index) + plants + rest.drop(index)
    }
}
