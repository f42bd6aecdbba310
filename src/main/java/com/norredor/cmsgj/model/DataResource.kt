/* A CMS resource, as the API sends it and ResourceCache stores it. */
package com.norredor.cmsgj.model

import kotlinx.serialization.Serializable

@Serializable
data class DataResource(
    val id: String = "",
    val title: String = ""
)
