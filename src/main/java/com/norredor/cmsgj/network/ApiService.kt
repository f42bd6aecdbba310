/*
 * The CMS API's endpoints that ResourceCache calls. An empty categoryId asks for every resource.
 */
package com.norredor.cmsgj.network

import com.norredor.cmsgj.model.ApiResponse
import com.norredor.cmsgj.model.CategoryNode
import com.norredor.cmsgj.model.DataResource
import com.norredor.cmsgj.model.PageData
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    @GET("category/list")
    suspend fun getCategoryList(): ApiResponse<PageData<CategoryNode>>

    @GET("resource/list")
    suspend fun getResourceList(@Query("categoryId") categoryId: String): ApiResponse<PageData<DataResource>>
}
