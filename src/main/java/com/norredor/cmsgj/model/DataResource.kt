/*
 * A resource of the CMS, as its API sends it and ResourceCache stores it. The defaults stand in
 * for values that are missing or of the wrong type.
 */
package com.norredor.cmsgj.model

import kotlinx.serialization.Serializable

@Serializable
data class DataResource(
    val id: String = "",
    val title: String = ""
)
