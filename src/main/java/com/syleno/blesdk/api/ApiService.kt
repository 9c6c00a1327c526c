/*
 * Declares the Retrofit endpoints used for auth keys; both POST a typed request envelope to the
 * base URL itself, pass the vendor API key and vendor ID as headers, and return a Call for a
 * BaseResponse holding a String.
 */
package com.syleno.blesdk.api

import com.syleno.blesdk.api.model.request.BaseRequest
import com.syleno.blesdk.api.model.request.GetAuthKeyRequest
import com.syleno.blesdk.api.model.request.UpdateAuthKeyRequest
import com.syleno.blesdk.api.model.response.BaseResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ApiService {

    /**
     * The relative path "." resolves to the base URL itself, so both calls hit the same endpoint
     * and differ only in their body.
     */
    @POST(".")
    fun getAuthKey(@Body request: BaseRequest<GetAuthKeyRequest>,
                   @Header("api_key_for_vendor") apiKey: String,
                   @Header("vendor_id") vendorId: String): Call<BaseResponse<String>>

    @POST(".")
    fun updateAuthKey(@Body request: BaseRequest<UpdateAuthKeyRequest>,
                      @Header("api_key_for_vendor") apiKey: String,
                      @Header("vendor_id") vendorId: String): Call<BaseResponse<String>>
}
