package com.syleno.blesdk.enumerations

/**
 * Callers must treat a null ignition state separately from false.
 */
data class GetVehicleStatus(
    val ignitionState: Boolean?,
)
