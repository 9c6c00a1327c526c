package com.syleno.blesdk.enumerations

/**
 * Callers must treat a null lens cover state separately from false.
 */
data class GetVehicleStatus(
    val ccLensCover: Boolean?,
)
