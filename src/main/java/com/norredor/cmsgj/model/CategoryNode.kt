/*
 * A category of the CMS, as its API sends it and ResourceCache stores it. The defaults stand in
 * for values that are missing or of the wrong type.
 */
package com.norredor.cmsgj.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryNode(
    val id: String = "",
    val name: String = ""
)
