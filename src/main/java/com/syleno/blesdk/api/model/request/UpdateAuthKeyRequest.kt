/*
 * Payload for updateAuthKey; terminalId is sent under the JSON key registration, not terminal_id.
 */
package com.syleno.blesdk.api.model.request

import com.google.gson.annotations.SerializedName

data class UpdateAuthKeyRequest(
    @SerializedName("registration")
    val terminalId: String,
    @SerializedName("country_code")
    val countryCode: String
)
