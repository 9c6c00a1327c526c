/*
 * Gson-serialized request envelope with method, id, params and version; id defaults to 10 and
 * version to "2.1".
 */
package com.syleno.blesdk.api.model.request

import com.google.gson.annotations.SerializedName

data class BaseRequest<T>(
    @SerializedName("method")
    val method: String,
    @SerializedName("id")
    val id: Long = 10,
    @SerializedName("params")
    val params: List<T>?,
    @SerializedName("version")
    val version: String = "2.1"

)
