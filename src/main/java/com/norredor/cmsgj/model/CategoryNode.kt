/* A CMS category, as the API sends it and ResourceCache stores it. */
package com.norredor.cmsgj.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryNode(
    val id: String = "",
    val name: String = ""
)
