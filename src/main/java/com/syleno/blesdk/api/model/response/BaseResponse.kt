/*
 * Holds a response envelope read by Gson, in which result and error share the same generic type T.
 */
package com.syleno.blesdk.api.model.response

import com.google.gson.annotations.SerializedName

/**
 * Each field reads the JSON key named in its SerializedName annotation.
 */
data class BaseResponse<T>(
        @SerializedName(value = "id")
        val id: String?,
        @SerializedName(value = "result")
        val result: T?,
        @SerializedName(value = "error")
        val error: T?,
        @SerializedName(value = "msg")
        val msg: String?,
        @SerializedName(value = "errorCode")
        val errorCode: Int
)
