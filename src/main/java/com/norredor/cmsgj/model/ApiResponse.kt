/*
 * The CMS API's envelope: {"data":{"data":[…]}}. Either level may be missing, and ResourceCache
 * then leaves its cache as it was.
 */
package com.norredor.cmsgj.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse<T>(val data: T? = null)

@Serializable
data class PageData<T>(val data: List<T>? = null)
